/*
 * Drives MPUPreLaunch.preLaunchCheck and its serial console against a board on a serial device and
 * the network, answering the dialogs it opens by title and button. One workspace holding project
 * "blink" serves the whole class, while consoles and the log are reset before each test.
 */
package com.st.stm32cube.ide.mpu.debug.launching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsoleManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.st.stm32cube.ide.mpu.remote.serial.SerialConsoleManager;
import com.st.stm32cube.ide.mpu.remote.ssh.utils.RemoteUtil;

/** Against the board stand-in: the checks before a launch, and the board's serial console. */
class PreLaunchCheckTest extends TestSupport {
	private static final String PORT = "/dev/ttyBOARD";
	@TempDir
	static Path workspace;
	private final MPUPreLaunch preLaunch = new MPUPreLaunch();
	private final IConsoleManager consoles = ConsolePlugin.getDefault().getConsoleManager();

	@BeforeAll
	static void setUp() throws Exception {
		startIde(workspace);
		project(workspace, "blink", true);
	}

	@BeforeEach
	void closeConsoles() {
		// Each test starts with no console in the Console view.
		consoles.removeConsoles(consoles.getConsoles());
		log.clear();
	}

	private void openConsole(ILaunchConfiguration config) throws InterruptedException {
		preLaunch.openSerialConsole(config);
		// Waits up to 50 × 100 ms for the console to appear, then requires exactly one for the
		// port.
		for (int i = 0; i < 50 && SerialConsoleManager.getConnectedSerialConsoles(PORT).isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(1, SerialConsoleManager.getConnectedSerialConsoles(PORT).size());
	}

	private boolean check(ILaunchConfiguration config, String... dialogThenButton) throws Exception {
		// Arguments come in title and button pairs; the integer division ignores a trailing
		// unpaired title.
		CountDownLatch[] answered = new CountDownLatch[dialogThenButton.length / 2];
		for (int i = 0; i < answered.length; i++) {
			// Answers are scheduled before the check runs, so they are already waiting on the UI
			// thread when a dialog opens during the call.
			answered[i] = answer(dialogThenButton[2 * i], dialogThenButton[2 * i + 1]);
		}
		boolean passed = preLaunch.preLaunchCheck(config, "debug", new NullProgressMonitor());
		for (CountDownLatch latch : answered) {
			// Each dialog must have been answered within 10 s, or the test fails.
			assertTrue(latch.await(10, TimeUnit.SECONDS), "a dialog was not shown");
		}
		return passed;
	}

	@Test
	void consoleShowsWhatTheBoardPrints() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream view = new ByteArrayOutputStream();
		// Captures standard output, where console text is expected in the form "[title] line".
		System.setOut(new PrintStream(view, true));
		try {
			openConsole(launch(workspace, "blink"));
			try (FileOutputStream board = new FileOutputStream(PORT)) {
				// "console-42" can only come from the shell running the line, because the echo of
				// the typed line still shows $((6*7)).
				board.write("echo console-$((6*7))\n".getBytes());
			}
			for (int i = 0; i < 50 && !view.toString().contains("console-42\n"); i++) {
				Thread.sleep(100);
			}
		} finally {
			System.setOut(out);
		}
		// (?s) lets . match newlines, and \S* allows a prompt stuck to the front of the output.
		assertTrue(view.toString().matches("(?s).*\\[board \\(/dev/ttyBOARD\\)] \\S*console-42\n.*"), view::toString);
	}

	@Test
	void passesOnceTheConsoleIsClosedAndTheBoardAnswers() throws Exception {
		ILaunchConfiguration config = launch(workspace, "blink");
		openConsole(config);
		// Answering Yes closes the console, and the check then passes.
		assertTrue(check(config, "Close active console...", "Yes"));
		assertTrue(SerialConsoleManager.getConnectedSerialConsoles(PORT).isEmpty());
		// The board's ifconfig-style inet line must appear in the log.
		assertTrue(log.stream().anyMatch(l -> l.contains("inet 10.70.0.2")), log::toString);
	}

	@Test
	void stopsTheLaunch() throws Exception {
		ILaunchConfiguration config = launch(workspace, "blink");
		openConsole(config);
		// Answering No keeps the console and fails the check.
		assertFalse(check(config, "Close active console...", "No"));
		assertEquals(1, SerialConsoleManager.getConnectedSerialConsoles(PORT).size());
		// An address other than the one the board reports brings up the address dialog after the
		// console one.
		assertFalse(check(launch(workspace, "blink", "inetAddrLoader=10.70.0.9"), "Close active console...", "Yes",
				"Inet address problem...", "OK"));
		// An unknown connection name with that address ends in the unreachable-target dialog.
		assertFalse(check(launch(workspace, "blink", "inetAddrLoader=10.70.0.9", "connectionSelected=unknown"),
				"Unreachable target...", "OK"));
		// A serial device that does not exist aborts the launch.
		assertFalse(check(launch(workspace, "blink", "serialDeviceLoader=/dev/ttyABSENT"), "Launch aborted...", "OK"));
	}

	@Test
	void extractsBoardAddressFromIfconfig() {
		// Skips loopback and the inet6 line, and takes the first other IPv4 address.
		assertEquals("10.70.0.2", RemoteUtil.extractIpFromOutput("lo: inet 127.0.0.1\neth0: inet6 fe80::1\n inet 10.70.0.2 "));
		assertEquals("192.0.2.7", RemoteUtil.extractIpFromOutput("eth0\n inet addr:192.0.2.7  Bcast:192.0.2.255"));
		// When only loopback is present, the result is an empty string.
		assertEquals("", RemoteUtil.extractIpFromOutput("lo: inet 127.0.0.1  netmask 255.0.0.0"));
	}
}
