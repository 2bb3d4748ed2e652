/*
 * Runs MPUPreLaunch.execute on launches built from the example project, then inspects the board
 * over ssh: the files copied, the firmware placed, the remoteproc state, and the logged analytics
 * mode. Each test gets a fresh workspace and an empty log.
 */
package com.st.stm32cube.ide.mpu.debug.launching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Against the board stand-in: what execute copies to the board and starts. */
class ExecuteTest extends TestSupport {
	/**
	 * Matched as a substring of a log line, with the value in quotes as MCUAnalyticsUtils.format
	 * writes it.
	 */
	private static final String ANALYTICS = "_debugMpuImageLoadingMode=\"%s\"";
	@TempDir
	Path workspace;

	@BeforeEach
	void setUp() throws Exception {
		startIde(workspace);
		log.clear();
	}

	private GdbLaunch execute(String project, String mode, String... changes) throws Exception {
		GdbLaunch launch = new GdbLaunch(launch(workspace, project, changes), mode);
		new MPUPreLaunch().execute(launch);
		return launch;
	}

	@Test
	void runModeCopiesRemoteProcScriptAndStartsFirmware() throws Exception {
		Path script = project(workspace, "runproj", true).resolve("RemoteProc/fw_cortex_m4.sh");
		// Gives the script CRLF line ends so the test can check that they are removed both in the
		// workspace and in the board copy.
		Files.writeString(script, Files.readString(script).replace("\n", "\r\n"));
		assertTrue(execute("runproj", "run").isTerminated());
		assertFalse(Files.readString(script).contains("\r"));
		// The cat chain fails unless README and the firmware were copied; grep -c then counts the
		// lines still holding a CR, and "0" is expected.
		assertEquals("0", board("cd /usr/local/projects/runproj && cat README lib/firmware/blink.elf >/dev/null && "
				+ "grep -c $'\\r' fw_cortex_m4.sh"));
		assertEquals("running", remoteprocState());
		assertTrue(log.toString().contains(String.format(ANALYTICS, "Production")), log::toString);
	}

	@Test
	void debugModeLinksFirmwareAndRestartsIt() throws Exception {
		// This project has no RemoteProc files, and execute leaves a debug launch running.
		project(workspace, "dbgproj", false);
		assertFalse(execute("dbgproj", "debug").isTerminated());
		// readlink shows that the link in /lib/firmware points into the project's board folder,
		// and the remoteproc firmware file names blink.elf. The newline between the two outputs
		// becomes a space.
		assertEquals("/usr/local/projects/dbgproj/lib/firmware/blink.elf blink.elf",
				board("readlink /lib/firmware/blink.elf; cat /sys/class/remoteproc/remoteproc0/firmware").replace('\n', ' '));
		assertEquals("running", remoteprocState());
		log.clear();
		// A second debug launch finds the firmware already running and logs that state.
		execute("dbgproj", "debug");
		assertTrue(log.stream().anyMatch(l -> l.contains("remoteproc state is running")), log::toString);
		assertEquals("running", remoteprocState());
	}

	@Test
	void nothingCopiedInEngineeringModeOrWithoutDownload() throws Exception {
		project(workspace, "engproj", true);
		execute("engproj", "run", "loadImageThruSerialDevice=true");
		assertTrue(log.toString().contains(String.format(ANALYTICS, "Engineering")), log::toString);
		project(workspace, "nodownload", true);
		// A load list whose only item has download false leaves the launch running without copying
		// anything.
		assertFalse(execute("nodownload", "run", "loadList={\"items\":[{\"fromMainTab\":true,\"download\":false}]}").isTerminated());
		// ls -d prints any folder that exists before "no", so exactly "no" means neither project
		// reached the board.
		assertEquals("no", board("ls -d /usr/local/projects/engproj /usr/local/projects/nodownload 2>/dev/null || echo no"));
	}

	@Test
	void failuresStopTheLaunch() throws Exception {
		Path readme = project(workspace, "refused", true).resolve("RemoteProc/README");
		assertEquals("The inet address cannot be empty",
				assertThrows(CoreException.class, () -> execute("refused", "run", "inetAddrLoader=")).getMessage());
		assertThrows(FileNotFoundException.class, () -> execute("refused", "run", "PROGRAM_NAME=Debug/missing.elf"));
		Files.delete(readme);
		// A folder in place of README makes execute fail with an IOException.
		Files.createDirectory(readme);
		assertThrows(IOException.class, () -> execute("refused", "run"));
		Files.delete(readme);
		// A plain file where the project's board folder belongs makes the copy fail.
		board("mkdir -p /usr/local/projects; touch /usr/local/projects/refused");
		assertTrue(assertThrows(CoreException.class, () -> execute("refused", "run")).getMessage().startsWith("Transfer has failed"));
	}
}
