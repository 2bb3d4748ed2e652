// Stand-in for the IDE: the launch modes.
package org.eclipse.debug.core;

public interface ILaunchManager {
	String RUN_MODE = "run";
	String DEBUG_MODE = "debug";
}
