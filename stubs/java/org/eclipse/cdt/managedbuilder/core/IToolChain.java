// Stand-in for the IDE's C/C++ tools: the tool chain of a build configuration.
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain {
	IOption getOptionBySuperClassId(String id);
}
