// Stand-in for the IDE: a launch configuration being edited.
package org.eclipse.debug.core;

import org.eclipse.core.runtime.CoreException;

public interface ILaunchConfigurationWorkingCopy extends ILaunchConfiguration {
	void setAttribute(String attributeName, String value);

	ILaunchConfiguration doSave() throws CoreException;
}
