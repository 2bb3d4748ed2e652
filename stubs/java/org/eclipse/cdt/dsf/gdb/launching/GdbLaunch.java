// Stand-in for the IDE's C/C++ tools: a GDB launch.
package org.eclipse.cdt.dsf.gdb.launching;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class GdbLaunch {
	private final ILaunchConfiguration configuration;
	private final String mode;
	private boolean terminated;

	public GdbLaunch(ILaunchConfiguration configuration, String mode) {
		this.configuration = configuration;
		this.mode = mode;
	}

	public ILaunchConfiguration getLaunchConfiguration() {
		return configuration;
	}

	public String getLaunchMode() {
		return mode;
	}

	public void terminate() throws DebugException {
		// This only sets a flag, whereas the real GdbLaunch also shuts down the debug session.
		terminated = true;
	}

	public boolean isTerminated() {
		return terminated;
	}
}
