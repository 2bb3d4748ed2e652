/*
 * Keeps a registry of named serial connections taken from launch configurations, and uses their
 * ports in two ways. A console opens a port once per device and keeps it, while a daemon thread
 * copies what the board prints into the Console view until disposal closes the port. sendCommand
 * instead opens its own handle for one command, appends an echo of a marker with the shell's exit
 * status, reads until the marker shows or five seconds pass, and always closes the port.
 * openSerialConsole only logs its failures; sendCommand throws SerialConsoleException.
 */
package com.st.stm32cube.ide.mpu.remote.serial;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;

import com.fazecast.jSerialComm.SerialPort;
import com.st.stm32cube.common.logger.MCULoggerPlugin;

/**
 * The serial connections to boards and their consoles in the Console view
 */
public class SerialConsoleManager {
	private static final String MARKER = "__MPU_EXIT_CODE_";
	/**
	 * The pattern needs digits after the marker, so a terminal echo of the sent line, which still
	 * shows the literal $?, never matches; only the shell's real output does.
	 */
	private static final Pattern RESULT = Pattern.compile(MARKER + "(\\d+)");
	/**
	 * Bounds the whole read loop of sendCommand, not each single read.
	 */
	private static final long COMMAND_TIMEOUT_MS = 5000;
	/**
	 * Keyed by connection name; a later connection with the same name replaces the earlier one.
	 */
	private static final Map<String, SerialConnection> connections = new ConcurrentHashMap<>();

	public record SerialConnection(String name, String port) {
	}

	public static class SerialCommandResult {
		public final int exitCode;
		public final String output;

		SerialCommandResult(int exitCode, String output) {
			this.exitCode = exitCode;
			this.output = output;
		}
	}

	public static class SerialConsoleException extends Exception {
		SerialConsoleException(String message) {
			super(message);
		}
	}

	public static String[] getSerialPorts() {
		return Arrays.stream(SerialPort.getCommPorts()).map(SerialPort::getSystemPortPath).toArray(String[]::new);
	}

	public static void openSerialConsole(ILaunchConfiguration config, String portAttribute, String connectionAttribute,
			boolean activate) {
		try {
			SerialConnection connection = new SerialConnection(config.getAttribute(connectionAttribute, ""),
					config.getAttribute(portAttribute, ""));
			// The connection is registered before the port is opened, so its name resolves even
			// when opening fails.
			connections.put(connection.name(), connection);
			// Consoles are matched by device path, so a second connection name on the same port
			// reuses the existing console instead of opening the port again.
			if (getConnectedSerialConsoles(connection.port()).isEmpty()) {
				SerialPort port = open(connection);
				// From here the console owns the opened port and closes it on dispose.
				ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { new SerialConsole(connection, port) });
			}
		} catch (CoreException | SerialConsoleException e) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.remote", e);
		}
	}

	public static List<IConsole> getConnectedSerialConsoles(String port) {
		return Arrays.stream(ConsolePlugin.getDefault().getConsoleManager().getConsoles())
				.filter(c -> c instanceof SerialConsole s && s.connection.port().equals(port)).collect(Collectors.toList());
	}

	public static SerialConnection getSerialConnectionByName(String name) {
		return connections.get(name);
	}

	/**
	 * Runs the command in the board's shell; its exit code follows a marker echoed after it
	 */
	public static SerialCommandResult sendCommand(SerialConnection connection, String command, boolean waitForResult)
			throws SerialConsoleException {
		if (connection == null) {
			throw new SerialConsoleException("No serial connection");
		}
		SerialPort port = open(connection);
		try {
			// For the command "ifconfig" this writes "ifconfig; echo __MPU_EXIT_CODE_$?\n", so the
			// shell prints the output and then a line such as __MPU_EXIT_CODE_0.
			byte[] line = (command + "; echo " + MARKER + "$?\n").getBytes(StandardCharsets.UTF_8);
			port.writeBytes(line, line.length);
			// Returns null right after the write; the finally block still closes the port.
			if (!waitForResult) {
				return null;
			}
			StringBuilder output = new StringBuilder();
			byte[] buffer = new byte[1024];
			long end = System.currentTimeMillis() + COMMAND_TIMEOUT_MS;
			// With the 200 ms semi-blocking timeout, a read returns 0 when nothing arrived, so the
			// deadline is checked again. A negative count ends the loop.
			for (int n; System.currentTimeMillis() < end && (n = port.readBytes(buffer, buffer.length)) >= 0;) {
				output.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
				// The whole buffer is scanned again each time because the marker may arrive split
				// across reads.
				Matcher m = RESULT.matcher(output);
				if (m.find()) {
					MCULoggerPlugin.logInfoMessage("com.st.stm32cube.ide.mpu.remote", connection.port() + ": " + output);
					// From "ok\n__MPU_EXIT_CODE_1" this gives exit code 1 and output "ok\n", which
					// is everything before the marker.
					return new SerialCommandResult(Integer.parseInt(m.group(1)), output.substring(0, m.start()));
				}
			}
			// Reached on timeout or after a failed read.
			throw new SerialConsoleException("No answer from " + connection.port() + " to " + command);
		} finally {
			port.closePort();
		}
	}

	private static SerialPort open(SerialConnection connection) throws SerialConsoleException {
		SerialPort port = SerialPort.getCommPort(connection.port());
		if (!port.openPort()) {
			throw new SerialConsoleException("Serial port " + connection.port() + " is busy or absent");
		}
		// Reads then return after at most 200 ms with whatever arrived, possibly nothing.
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0);
		return port;
	}

	/**
	 * Shows what the port prints, and closes the port when disposed
	 */
	private static class SerialConsole extends MessageConsole {
		private final SerialConnection connection;
		private final SerialPort port;

		SerialConsole(SerialConnection connection, SerialPort port) {
			// The title has the form "name (port)", for example "board (/dev/ttyBOARD)", and the
			// console has no image.
			super(connection.name() + " (" + connection.port() + ")", null);
			this.connection = connection;
			this.port = port;
			OutputStream stream = newMessageStream();
			Thread reader = new Thread(() -> {
				byte[] buffer = new byte[1024];
				try {
					// Zero-byte reads on timeout just loop again; the thread ends only when
					// readBytes returns a negative count.
					for (int n; (n = port.readBytes(buffer, buffer.length)) >= 0;) {
						stream.write(buffer, 0, n);
					}
				} catch (IOException e) {
					MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.remote", e);
				}
			}, getName());
			// As a daemon, the reader does not keep the JVM running.
			reader.setDaemon(true);
			reader.start();
		}

		@Override
		protected void dispose() {
			port.closePort();
			super.dispose();
		}
	}
}
