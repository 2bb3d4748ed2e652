// Stand-in for the IDE: the debug core's task names.
package org.eclipse.debug.internal.core;

public class DebugCoreMessages {
	public static String LaunchConfiguration_8 = "Pre-launch check";
}
