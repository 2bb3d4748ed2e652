// Stand-in for the IDE's C/C++ tools: a managed build project.
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedProject {
	IConfiguration getConfiguration(String id);
}
