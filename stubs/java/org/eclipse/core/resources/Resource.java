// Stand-in for the IDE: a file, folder, project or the root of the workspace, backed by a local folder.
package org.eclipse.core.resources;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.NodeList;

class Resource implements IProject, IFolder, IWorkspaceRoot {
	private final File workspace;
	private final IPath fullPath;

	Resource(File workspace, IPath fullPath) {
		this.workspace = workspace;
		this.fullPath = fullPath;
	}

	public IPath getFullPath() {
		return fullPath;
	}

	public IPath getLocation() {
		// This is always inside the workspace folder, unlike Eclipse, where a project may live
		// elsewhere.
		return new Path(workspace.getPath()).append(fullPath);
	}

	public String getName() {
		return fullPath.lastSegment();
	}

	public boolean exists() {
		// This checks the disk only, while Eclipse asks its resource tree, which misses files that
		// have not been refreshed.
		return getLocation().toFile().exists();
	}

	public IResource findMember(String path) {
		Resource member = new Resource(workspace, fullPath.append(path));
		return member.exists() ? member : null;
	}

	public IFolder getFolder(String name) {
		return new Resource(workspace, fullPath.append(name));
	}

	public IProject getProject(String name) {
		return new Resource(workspace, fullPath.append(name));
	}

	public boolean hasNature(String natureId) throws CoreException {
		try {
			NodeList natures = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(getLocation().append(".project").toFile()).getElementsByTagName("nature");
			for (int i = 0; i < natures.getLength(); i++) {
				if (natures.item(i).getTextContent().trim().equals(natureId)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			throw new CoreException(Status.error("Cannot read the natures of project " + getName(), e));
		}
	}
}
