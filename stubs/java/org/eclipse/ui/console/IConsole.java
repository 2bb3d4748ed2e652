// Stand-in for the IDE: a console of the Console view.
package org.eclipse.ui.console;

public interface IConsole {
	String getName();
}
