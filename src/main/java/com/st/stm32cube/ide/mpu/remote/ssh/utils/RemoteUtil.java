/*
 * Network helpers for the board, shared by the SSH classes, which all connect through openSession;
 * the caller owns the returned session and must disconnect it.
 */
package com.st.stm32cube.ide.mpu.remote.ssh.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.ResourcesPlugin;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.st.stm32cube.common.logger.MCULoggerPlugin;

public class RemoteUtil {
	private static final Pattern INET = Pattern.compile("inet (?:addr:)?(\\d+\\.\\d+\\.\\d+\\.\\d+)");

	public static boolean isReachable(String address) {
		try {
			// Waits at most 3000 ms; an unknown host name is an IOException, which is logged and
			// answered with false.
			return InetAddress.getByName(address).isReachable(3000);
		} catch (IOException e) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.remote", e);
			return false;
		}
	}

	/**
	 * Returns the first IPv4 address of ifconfig's output other than 127.0.0.1, or "" when there is none
	 */
	public static String extractIpFromOutput(String output) {
		// "inet6" never matches because the pattern needs a space after "inet"; the older "inet
		// addr:" output is accepted as well.
		Matcher m = INET.matcher(output);
		while (m.find()) {
			if (!m.group(1).equals("127.0.0.1")) {
				return m.group(1);
			}
		}
		return "";
	}

	/**
	 * Replaces the CRLF line ends of a workspace file by LF, in place
	 */
	public static void dos2unix(String workspacePath) throws IOException {
		Path file = ResourcesPlugin.getWorkspace().getRoot().findMember(workspacePath).getLocation().toFile().toPath();
		// ISO-8859-1 maps every byte to one char and back, so all other bytes survive unchanged; a
		// lone CR is kept.
		String text = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
		Files.write(file, text.replace("\r\n", "\n").getBytes(StandardCharsets.ISO_8859_1));
	}

	public static Session openSession(String host) throws JSchException {
		Session session = new JSch().getSession("root", host, 22);
		session.setPassword("");
		session.setConfig("StrictHostKeyChecking", "no");
		// Connects within 10000 ms or throws JSchException.
		session.connect(10000);
		return session;
	}
}
