// Stand-in for the IDE's C/C++ tools: the build information of a project.
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildInfo {
	IManagedProject getManagedProject();
}
