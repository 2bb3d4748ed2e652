// Stand-in for the IDE: a console whose output the Console view shows.
package org.eclipse.ui.console;

import org.eclipse.jface.resource.ImageDescriptor;

public class MessageConsole implements IConsole {
	private final String name;

	public MessageConsole(String name, ImageDescriptor imageDescriptor) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public MessageConsoleStream newMessageStream() {
		return new MessageConsoleStream(name);
	}

	/**
	 * This is empty here, while Eclipse closes the console's streams and document.
	 */
	protected void dispose() {
	}
}
