/*
 * Supplies the IDE around the tests. Every java.util.logging record lands in log, and one UI
 * thread with a Display and a main Shell runs for the whole JVM. Projects and launch files are
 * copied from the example, dialogs are answered by polling the shells, and board runs commands
 * through the ssh client.
 */
package com.st.stm32cube.ide.mpu.debug.launching;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.regex.Matcher;
import java.util.stream.Stream;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.internal.core.LaunchConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/** The IDE's part for the tests: workspace, launch configurations, UI thread and dialogs, log, board. */
abstract class TestSupport {
	static final Path EXAMPLE = Path.of("stubs/workspace/blink");
	/**
	 * Records arrive from several threads; the copy-on-write list lets tests iterate over it while
	 * records are added.
	 */
	static final List<String> log = new CopyOnWriteArrayList<>();
	/**
	 * Volatile so that test threads see the Display set by the UI thread.
	 */
	private static volatile Display display;
	private static int launches;

	static {
		// The root logger receives records from every logger that passes records to its parents,
		// as loggers do by default; publish stores the raw message without formatting.
		Logger.getLogger("").addHandler(new StreamHandler() {
			public void publish(LogRecord r) {
				log.add(r.getLoggerName() + ": " + r.getMessage());
			}
		});
	}

	/** Uses the folder as workspace, and starts the UI thread with the main window once. */
	static synchronized void startIde(Path workspace) throws InterruptedException {
		ResourcesPlugin.setWorkspaceLocation(workspace.toFile());
		// The count is 0 when the UI thread already runs, so await returns at once.
		CountDownLatch ready = new CountDownLatch(display == null ? 1 : 0);
		if (display == null) {
			Thread ui = new Thread(() -> {
				// Created on the new thread, which thereby becomes the display's UI thread.
				display = new Display();
				PlatformUI.setMainWindow(new Shell(display));
				ready.countDown();
				while (true) {
					if (!display.readAndDispatch()) {
						display.sleep();
					}
				}
			});
			// The event loop never ends, and as a daemon the thread does not keep the JVM alive.
			ui.setDaemon(true);
			ui.start();
		}
		ready.await();
	}

	static Path project(Path workspace, String name, boolean remoteProc) throws Exception {
		try (Stream<Path> files = Files.walk(EXAMPLE)) {
			// Files.walk lists each folder before its contents, so a folder is created empty
			// before its files are copied. Copying onto an existing path throws, so each name can
			// be used only once per workspace.
			for (Path f : (Iterable<Path>) files::iterator) {
				if (remoteProc || !f.toString().contains("RemoteProc")) {
					Files.copy(f, workspace.resolve(name).resolve(EXAMPLE.relativize(f)));
				}
			}
		}
		return workspace.resolve(name);
	}

	static void replace(Path file, String text, String by) throws Exception {
		Files.writeString(file, Files.readString(file).replace(text, by));
	}

	/** The example's launch configuration for the project, with changes "key=value". */
	static ILaunchConfiguration launch(Path workspace, String project, String... changes) throws Exception {
		String xml = Files.readString(EXAMPLE.resolve("blink.launch")).replace("value=\"blink\"", "value=\"" + project + "\"");
		for (String change : changes) {
			String[] kv = change.split("=", 2);
			// Replaces the value of the first attribute whose key ends in kv[0], so
			// "inetAddrLoader=" empties it. Quotes become &quot;, and quoteReplacement keeps $ and
			// \ literal.
			xml = xml.replaceFirst("(" + kv[0] + "\" value=\")[^\"]*", "$1" + Matcher.quoteReplacement(kv[1].replace("\"", "&quot;")));
		}
		// The counter makes every file new, for example blink3.launch on the third call.
		Path file = workspace.resolve(project + ++launches + ".launch");
		Files.writeString(file, xml);
		return new LaunchConfiguration(file.toFile());
	}

	/** Presses the button once the dialog opens. */
	static CountDownLatch answer(String title, String button) {
		CountDownLatch pressed = new CountDownLatch(1);
		// Runs on the UI thread; while no shell has the title and button, it schedules itself
		// again every 50 ms through timerExec, which needs this, hence the anonymous class.
		display.asyncExec(new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (title.equals(shell.getText()) && press(shell, button)) {
						pressed.countDown();
						return;
					}
				}
				display.timerExec(50, this);
			}
		});
		return pressed;
	}

	private static boolean press(Composite parent, String label) {
		for (Control c : parent.getChildren()) {
			// Mnemonic ampersands are dropped, so "&Yes" matches "Yes".
			if (c instanceof Button b && b.getText().replace("&", "").equals(label)) {
				// The selection is posted as a separate UI task rather than sent from inside the
				// search.
				display.asyncExec(() -> b.notifyListeners(SWT.Selection, new Event()));
				return true;
			}
			if (c instanceof Composite composite && press(composite, label)) {
				return true;
			}
		}
		return false;
	}

	static String board(String command) throws Exception {
		// Runs the system ssh client with no config file and no known-hosts file, in batch mode so
		// it never prompts. Standard error is merged into the output, which is trimmed.
		return new String(new ProcessBuilder("ssh", "-F", "/dev/null", "-o", "StrictHostKeyChecking=no", "-o",
				"UserKnownHostsFile=/dev/null", "-o", "BatchMode=yes", "-o", "LogLevel=ERROR", "root@10.70.0.2", command)
				.redirectErrorStream(true).start().getInputStream().readAllBytes()).trim();
	}

	static String remoteprocState() throws Exception {
		// Polls the state up to 20 times at 0.1 s intervals and prints the last value, running or
		// not.
		return board("r=/sys/class/remoteproc/remoteproc0; for i in $(seq 20); do [ $(cat $r/state) = running ] && break; "
				+ "sleep 0.1; done; cat $r/state");
	}
}
