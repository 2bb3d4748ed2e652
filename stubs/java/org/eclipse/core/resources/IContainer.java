// Stand-in for the IDE: a resource that holds others.
package org.eclipse.core.resources;

public interface IContainer extends IResource {
	IResource findMember(String path);
}
