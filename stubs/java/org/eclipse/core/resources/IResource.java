// Stand-in for the IDE: a workspace resource.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.IPath;

public interface IResource {
	IPath getFullPath();

	IPath getLocation();

	String getName();

	boolean exists();
}
