// Stand-in for the IDE: a console's output, written by the Console view to standard output, each line
// led by the console's name.
package org.eclipse.ui.console;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class MessageConsoleStream extends OutputStream {
	private final String name;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	MessageConsoleStream(String name) {
		this.name = name;
	}

	@Override
	public synchronized void write(int b) {
		if (b == '\n') {
			System.out.println("[" + name + "] " + line.toString().replace("\r", ""));
			line.reset();
		} else {
			// Text after the last newline is never printed, while Eclipse shows it.
			line.write(b);
		}
	}
}
