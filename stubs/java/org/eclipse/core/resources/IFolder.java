// Stand-in for the IDE: a folder of a project.
package org.eclipse.core.resources;

public interface IFolder extends IContainer {
}
