/*
 * Opens one SSH session and one sftp channel per execute call. For each batch it creates the
 * destination folder one path segment at a time, then uploads each workspace file into it. The
 * first failure ends the copy and comes back as false plus a message rather than as an exception,
 * and the session is always disconnected.
 */
package com.st.stm32cube.ide.mpu.remote.ssh.files;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mpu.remote.ssh.utils.RemoteUtil;

/**
 * Copies workspace files to folders of the board over sftp
 */
public class RemoteCopyToTarget {
	private final String host;
	private final BatchFiles[] batches;
	private String errorMsg;

	public RemoteCopyToTarget(String host, BatchFiles[] batches) {
		this.host = host;
		this.batches = batches;
	}

	/**
	 * Returns true when every file is on the board, else false with the reason in getErrorMsg()
	 */
	public boolean execute() {
		Session session = null;
		try {
			session = RemoteUtil.openSession(host);
			ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect();
			for (BatchFiles batch : batches) {
				makeFolders(sftp, batch.destDir);
				for (String file : batch.workspacePaths) {
					// Only the file's last segment is kept, so "p/RemoteProc/README" with destDir
					// "/usr/local/projects/p" lands at "/usr/local/projects/p/README".
					sftp.put(ResourcesPlugin.getWorkspace().getRoot().findMember(file).getLocation().toOSString(),
							batch.destDir + "/" + new Path(file).lastSegment());
				}
			}
			return true;
		} catch (Exception e) {
			// Stays null until a failure, and each failed call overwrites it.
			errorMsg = e.getMessage();
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.remote", e);
			return false;
		} finally {
			if (session != null) {
				session.disconnect();
			}
		}
	}

	/**
	 * For "/a/b" it stats "/a", then "/a/b", and creates each one that stat cannot find. A path
	 * that exists as a plain file passes stat, so the later put into it fails, as ExecuteTest
	 * expects.
	 */
	private static void makeFolders(ChannelSftp sftp, String folder) throws SftpException {
		String path = "";
		for (String name : new Path(folder).segments()) {
			path += "/" + name;
			try {
				sftp.stat(path);
			} catch (SftpException e) {
				sftp.mkdir(path);
			}
		}
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * Workspace files copied to one folder of the board
	 */
	public static class BatchFiles {
		private final String destDir;
		private final String[] workspacePaths;

		public BatchFiles(String destDir, String[] workspacePaths) {
			this.destDir = destDir;
			this.workspacePaths = workspacePaths;
		}
	}
}
