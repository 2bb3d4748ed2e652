/*
 * Derives the board folder for a project from its name, for example /usr/local/projects/blink for
 * project blink.
 */
package com.st.stm32cube.ide.mpu.ide.properties;

import org.eclipse.core.resources.IProject;

public class RemoteSettings {

	/**
	 * Returns the folder on the board that receives the project's files
	 */
	public static String getRemoteLocation(IProject project) {
		return "/usr/local/projects/" + project.getName();
	}
}
