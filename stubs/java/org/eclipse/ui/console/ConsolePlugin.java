// Stand-in for the IDE: the Console view; a removed console is disposed.
package org.eclipse.ui.console;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConsolePlugin implements IConsoleManager {
	private static final ConsolePlugin DEFAULT = new ConsolePlugin();
	private final List<IConsole> consoles = new ArrayList<>();

	public static ConsolePlugin getDefault() {
		return DEFAULT;
	}

	public IConsoleManager getConsoleManager() {
		return this;
	}

	public synchronized void addConsoles(IConsole[] added) {
		// A console added twice is kept twice here, while Eclipse's manager skips consoles it
		// already holds.
		consoles.addAll(Arrays.asList(added));
	}

	public synchronized void removeConsoles(IConsole[] removed) {
		for (IConsole console : removed) {
			if (consoles.remove(console) && console instanceof MessageConsole messageConsole) {
				messageConsole.dispose();
			}
		}
	}

	public synchronized IConsole[] getConsoles() {
		return consoles.toArray(new IConsole[0]);
	}
}
