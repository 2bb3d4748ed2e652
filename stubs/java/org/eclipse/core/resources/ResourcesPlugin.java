// Stand-in for the IDE: the workspace, backed by the folder given to the start.
package org.eclipse.core.resources;

import java.io.File;

import org.eclipse.core.runtime.Path;

public class ResourcesPlugin {
	private static File location;

	public static void setWorkspaceLocation(File folder) {
		location = folder.getAbsoluteFile();
	}

	public static IWorkspace getWorkspace() {
		return () -> new Resource(location, Path.ROOT);
	}
}
