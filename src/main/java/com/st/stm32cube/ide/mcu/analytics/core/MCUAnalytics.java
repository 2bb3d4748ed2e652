/*
 * Writes each analytics key and value as one INFO record of a dedicated logger, in the form
 * "project: key=value".
 */
package com.st.stm32cube.ide.mcu.analytics.core;

import java.util.logging.Logger;

import org.eclipse.core.resources.IProject;

/**
 * Records analytics data points in the log; nothing is sent anywhere
 */
public class MCUAnalytics {

	public static void registerData(IProject project, String key, String value) {
		// A null project prints as "null" before the colon.
		Logger.getLogger("com.st.stm32cube.ide.mcu.analytics")
				.info((project == null ? null : project.getName()) + ": " + key + "=" + value);
	}
}
