// Stand-in for the IDE: a project of the workspace.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;

public interface IProject extends IContainer {
	IFolder getFolder(String name);

	boolean hasNature(String natureId) throws CoreException;
}
