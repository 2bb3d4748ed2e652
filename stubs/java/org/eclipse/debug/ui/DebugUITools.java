// Stand-in for the IDE: launches a configuration again, as the start does.
package org.eclipse.debug.ui;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.ui.Start;

public class DebugUITools {
	public static void launch(ILaunchConfiguration configuration, String mode) {
		Start.launch(configuration, mode);
	}
}
