// Stand-in for the IDE: the consoles of the Console view.
package org.eclipse.ui.console;

public interface IConsoleManager {
	void addConsoles(IConsole[] consoles);

	void removeConsoles(IConsole[] consoles);

	IConsole[] getConsoles();
}
