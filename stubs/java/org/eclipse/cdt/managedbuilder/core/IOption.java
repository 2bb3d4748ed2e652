// Stand-in for the IDE's C/C++ tools: a tool-chain option.
package org.eclipse.cdt.managedbuilder.core;

public interface IOption {
	String getStringValue();
}
