/*
 * Quotes analytics values for JSON, escaping backslashes and double quotes.
 */
package com.st.stm32cube.ide.mcu.analytics.core;

public class MCUAnalyticsUtils {

	/**
	 * Returns the value as a JSON string
	 */
	public static String format(String value) {
		// Backslashes are escaped before quotes, because the other order would double the
		// backslash added for each quote. For example, a"b\ becomes "a\"b\\".
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
