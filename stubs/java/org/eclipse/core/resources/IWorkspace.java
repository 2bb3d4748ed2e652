// Stand-in for the IDE: the workspace.
package org.eclipse.core.resources;

public interface IWorkspace {
	IWorkspaceRoot getRoot();
}
