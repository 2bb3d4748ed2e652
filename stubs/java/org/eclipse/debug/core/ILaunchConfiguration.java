// Stand-in for the IDE: a launch configuration.
package org.eclipse.debug.core;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;

/**
 * Has only five of Eclipse's launch configuration methods.
 */
public interface ILaunchConfiguration {
	String getName();

	String getAttribute(String attributeName, String defaultValue) throws CoreException;

	boolean getAttribute(String attributeName, boolean defaultValue) throws CoreException;

	Map<String, Object> getAttributes() throws CoreException;

	ILaunchConfigurationWorkingCopy getWorkingCopy() throws CoreException;
}
