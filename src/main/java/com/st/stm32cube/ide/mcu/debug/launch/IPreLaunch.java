/*
 * Contract for a step that takes part in a GDB debug launch, from choosing the configurations it
 * serves to acting on the started GdbLaunch.
 */
package com.st.stm32cube.ide.mcu.debug.launch;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * A step that the IDE runs before and at the start of a debug launch
 */
public interface IPreLaunch {

	boolean isLaunchConfigurationSupported(ILaunchConfiguration config);

	/**
	 * Returns whether the launch may go on; the tests of the MPU implementation expect false after
	 * a dialog is refused.
	 */
	boolean preLaunchCheck(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) throws CoreException;

	void execute(GdbLaunch launch) throws Exception;

	boolean isDelegatedLoadImage(ILaunchConfiguration configuration);
}
