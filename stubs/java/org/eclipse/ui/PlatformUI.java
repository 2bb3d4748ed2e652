// Stand-in for the IDE: the workbench, whose window is the main window made by the start.
package org.eclipse.ui;

import org.eclipse.swt.widgets.Shell;

public class PlatformUI {
	private static Shell mainWindow;

	public static void setMainWindow(Shell shell) {
		mainWindow = shell;
	}

	public static IWorkbench getWorkbench() {
		// Any thread gets the window here, while Eclipse gives null off the UI thread.
		return () -> () -> mainWindow;
	}
}
