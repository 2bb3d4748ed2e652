// Stand-in for the IDE's C/C++ tools: a build configuration.
package org.eclipse.cdt.managedbuilder.core;

public interface IConfiguration {
	IToolChain getToolChain();
}
