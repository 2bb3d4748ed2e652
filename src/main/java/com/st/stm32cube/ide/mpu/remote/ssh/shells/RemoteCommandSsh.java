/*
 * Runs one command per execute call on a fresh SSH exec channel. It reads the command's standard
 * output to the end, waits for the channel to close, and returns the exit status; standard error
 * goes to System.err.
 */
package com.st.stm32cube.ide.mpu.remote.ssh.shells;

import java.nio.charset.StandardCharsets;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;
import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mpu.remote.ssh.utils.RemoteUtil;

/**
 * A shell command run on the board over ssh
 */
public class RemoteCommandSsh {
	private final String host;
	private final String command;
	private boolean batchCommands;

	public RemoteCommandSsh(String host, String command) {
		this.host = host;
		this.command = command;
	}

	public void setBatchCommands(boolean batchCommands) {
		this.batchCommands = batchCommands;
	}

	/** Returns the command's exit status, and logs its output */
	public int execute() throws Exception {
		Session session = RemoteUtil.openSession(host);
		try {
			ChannelExec channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(command);
			// A pseudo-terminal is requested unless batch mode was set.
			channel.setPty(!batchCommands);
			channel.setErrStream(System.err, true);
			channel.connect();
			String output = new String(channel.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// JSch reports the exit status only after the channel has closed, so the channel is
			// polled every 20 ms.
			while (!channel.isClosed()) {
				Thread.sleep(20);
			}
			MCULoggerPlugin.logInfoMessage("com.st.stm32cube.ide.mpu.remote", host + ": " + output);
			return channel.getExitStatus();
		} finally {
			session.disconnect();
		}
	}
}
