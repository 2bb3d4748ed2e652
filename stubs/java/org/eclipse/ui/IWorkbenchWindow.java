// Stand-in for the IDE: a workbench window.
package org.eclipse.ui;

import org.eclipse.swt.widgets.Shell;

public interface IWorkbenchWindow {
	Shell getShell();
}
