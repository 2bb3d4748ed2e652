// Stand-in for the IDE's C/C++ tools: a C project.
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;

public interface ICProject {
	IProject getProject();
}
