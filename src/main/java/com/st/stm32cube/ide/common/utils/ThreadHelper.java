/*
 * Runs a Runnable on the default SWT display's UI thread, either queued without waiting or with
 * the caller blocked until it ends.
 */
package com.st.stm32cube.ide.common.utils;

import org.eclipse.swt.widgets.Display;

public class ThreadHelper {

	public static void runInUiThreadAsync(Runnable runnable) {
		Display.getDefault().asyncExec(runnable);
	}

	public static void runInUiThreadSync(Runnable runnable) {
		Display.getDefault().syncExec(runnable);
	}
}
