// Stand-in for the IDE: a failure of a debug element.
package org.eclipse.debug.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

public class DebugException extends CoreException {
	public DebugException(IStatus status) {
		super(status);
	}
}
