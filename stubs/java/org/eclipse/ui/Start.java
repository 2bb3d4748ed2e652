// Stand-in for the IDE: its start. Arguments: workspace, .launch file, mode (run or debug), more .launch files.
package org.eclipse.ui;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.internal.core.LaunchConfiguration;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.st.stm32cube.ide.mpu.debug.launching.MPUPreLaunch;

/**
 * Runs each given .launch file in turn on its own thread through the MPU pre-launch check and
 * execute, pumping SWT events until it ends and extra shells close; exits 0 only when successful
 * launches, relaunches included, reach the file count.
 */
public class Start {
	private static final AtomicInteger running = new AtomicInteger();
	private static final AtomicInteger launched = new AtomicInteger();

	public static void main(String[] args) throws Exception {
		ResourcesPlugin.setWorkspaceLocation(new File(args[0]));
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.open();
		PlatformUI.setMainWindow(shell);
		int launches = 0;
		for (int i = 1; i < args.length; i = i == 1 ? 3 : i + 1, launches++) {
			launch(new LaunchConfiguration(new File(args[i])), args[2]);
			while (running.get() > 0 || display.getShells().length > 1) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		}
		System.exit(launched.get() >= launches ? 0 : 1);
	}

	public static void launch(ILaunchConfiguration configuration, String mode) {
		running.incrementAndGet();
		Display display = Display.getDefault();
		new Thread(() -> {
			try {
				if (run(configuration, mode)) {
					launched.incrementAndGet();
				}
			} finally {
				display.asyncExec(running::decrementAndGet);
			}
		}, "Launching " + configuration.getName()).start();
	}

	private static boolean run(ILaunchConfiguration configuration, String mode) {
		System.out.println("Launching " + configuration.getName() + " in " + mode + " mode");
		try {
			MPUPreLaunch preLaunch = new MPUPreLaunch();
			if (!preLaunch.isLaunchConfigurationSupported(configuration)) {
				System.out.println("Not supported: not an MPU launch configuration");
				return false;
			}
			System.out.println("Supported: pre-launch check");
			if (!preLaunch.preLaunchCheck(configuration, mode, new NullProgressMonitor())) {
				System.out.println("Pre-launch check failed");
				return false;
			}
			System.out.println("Pre-launch check passed: execute");
			GdbLaunch launch = new GdbLaunch(configuration, mode);
			preLaunch.execute(launch);
			System.out.println(launch.isTerminated() ? "Launch terminated" : "Launch running");
			return true;
		} catch (Exception e) {
			System.out.println("Launch failed: " + e.getMessage());
			return false;
		}
	}
}
