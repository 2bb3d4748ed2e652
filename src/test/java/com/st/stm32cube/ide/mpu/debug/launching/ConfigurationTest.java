/*
 * Checks which launch configurations MPUPreLaunch supports and when it delegates image loading,
 * using project files and launch XML only, each test in a fresh temporary workspace.
 */
package com.st.stm32cube.ide.mpu.debug.launching;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the launch configuration alone decides. */
class ConfigurationTest extends TestSupport {
	@TempDir
	Path workspace;

	@BeforeEach
	void useWorkspace() {
		ResourcesPlugin.setWorkspaceLocation(workspace.toFile());
	}

	/**
	 * Copies the example without RemoteProc and replaces the MPU nature id with "x", which leaves
	 * the MCU name in .cproject as the only sign; that name is then swapped for the given one.
	 */
	private Path projectWithoutNature(String name, String mcu) throws Exception {
		Path project = project(workspace, name, false);
		replace(project.resolve(".project"), "com.st.stm32cube.ide.mpu.MPUEmbeddedMCUProjectNature", "x");
		replace(project.resolve(".cproject"), "STM32MP157CACx", mcu);
		return project;
	}

	@Test
	void supportedByBuildConfigurationMcuOrProjectNature() throws Exception {
		MPUPreLaunch preLaunch = new MPUPreLaunch();
		projectWithoutNature("mp15", "STM32MP157CACx");
		assertTrue(preLaunch.isLaunchConfigurationSupported(launch(workspace, "mp15")));
		projectWithoutNature("f4", "STM32F407VGTx");
		assertFalse(preLaunch.isLaunchConfigurationSupported(launch(workspace, "f4")));
		// Turning ">x<" back into a nature element makes this an MPUProjectNature project with an
		// F4 MCU.
		replace(projectWithoutNature("mpu", "STM32F407VGTx").resolve(".project"), ">x<", ">com.st.stm32cube.ide.mpu.MPUProjectNature<");
		// The F4 MCU alone was not supported above, so this pass rests on the nature; the build
		// configuration id attribute is emptied as well.
		assertTrue(preLaunch.isLaunchConfigurationSupported(launch(workspace, "mpu", "PROJECT_BUILD_CONFIG_ID_ATTR=")));
		// No project of that name exists in the workspace.
		assertFalse(preLaunch.isLaunchConfigurationSupported(launch(workspace, "absent")));
	}

	@Test
	void loadIsDelegatedUnlessThroughSerialDevice() throws Exception {
		project(workspace, "blink", true);
		MPUPreLaunch preLaunch = new MPUPreLaunch();
		assertTrue(preLaunch.isDelegatedLoadImage(launch(workspace, "blink")));
		assertFalse(preLaunch.isDelegatedLoadImage(launch(workspace, "blink", "loadImageThruSerialDevice=true")));
	}
}
