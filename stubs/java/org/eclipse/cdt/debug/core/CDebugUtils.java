// Stand-in for the IDE's C/C++ tools: the project and program of a launch configuration.
package org.eclipse.cdt.debug.core;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class CDebugUtils {
	public static ICProject getCProject(ILaunchConfiguration configuration) throws CoreException {
		String name = configuration.getAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "");
		// The name is not trimmed here, while CDT trims it before looking up the project.
		IProject project = name.isEmpty() ? null : ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		return project != null && project.exists() ? () -> project : null;
	}

	public static String getProgramName(ILaunchConfiguration configuration) throws CoreException {
		return configuration.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "");
	}
}
