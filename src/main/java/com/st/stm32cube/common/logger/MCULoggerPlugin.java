/*
 * Static helpers that send plug-in messages to java.util.logging: exceptions go out at SEVERE with
 * their stack trace, and plain messages at SEVERE or INFO.
 */
package com.st.stm32cube.common.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs to the java.util.logging logger named by the plug-in id
 */
public class MCULoggerPlugin {

	public static void logException(String pluginId, Throwable e) {
		// The throwable's own message becomes the record text, and it may be null.
		logException(pluginId, e, e.getMessage());
	}

	public static void logException(String pluginId, Throwable e, String message) {
		Logger.getLogger(pluginId).log(Level.SEVERE, message, e);
	}

	public static void logErrorMessage(String pluginId, String message) {
		Logger.getLogger(pluginId).severe(message);
	}

	public static void logInfoMessage(String pluginId, String message) {
		Logger.getLogger(pluginId).info(message);
	}
}
