/*
 * Resolves the workspace project behind a launch configuration through the C project that CDT's
 * CDebugUtils finds for it.
 */
package com.st.stm32cube.ide.mcu.debug;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class MCUDebugPlugin {

	/**
	 * Returns the project of the launch configuration, or null when it has none
	 */
	public static IProject getProject(ILaunchConfiguration config) throws CoreException {
		// A CoreException from reading the configuration passes to the caller.
		ICProject cProject = CDebugUtils.getCProject(config);
		return cProject == null ? null : cProject.getProject();
	}
}
