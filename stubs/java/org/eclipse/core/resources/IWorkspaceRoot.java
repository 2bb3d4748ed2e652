// Stand-in for the IDE: the root of the workspace.
package org.eclipse.core.resources;

public interface IWorkspaceRoot extends IContainer {
	IProject getProject(String name);
}
