// Stand-in for the IDE: the workbench.
package org.eclipse.ui;

public interface IWorkbench {
	IWorkbenchWindow getActiveWorkbenchWindow();
}
