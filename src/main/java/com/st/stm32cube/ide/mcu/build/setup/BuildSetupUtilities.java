/*
 * Finds the CPU cores of a build configuration's target MCU. The MCU name comes from the tool
 * chain's target_mcu option, and the cores come from mcu-families.properties, which is read afresh
 * from Mcu's package on each call.
 */
package com.st.stm32cube.ide.mcu.build.setup;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;

import com.st.stm32cube.ide.mcu.productdb.core.Mcu;

public class BuildSetupUtilities {
	/**
	 * Superclass id of the tool chain option that holds the MCU name.
	 */
	private static final String TARGET_MCU = "com.st.stm32cube.ide.mcu.gnu.managedbuild.option.target_mcu";

	/**
	 * Returns the target MCU of the build configuration, or null when it has none or its family is unknown
	 */
	public static Mcu getMcu(IConfiguration config) throws IOException {
		IOption option = config.getToolChain().getOptionBySuperClassId(TARGET_MCU);
		String name = option == null ? null : option.getStringValue();
		if (name == null) {
			return null;
		}
		Properties families = new Properties();
		try (InputStream in = Mcu.class.getResourceAsStream("mcu-families.properties")) {
			families.load(in);
		}
		// Picks the longest key that prefixes the MCU name, so with keys "AB" and "ABC" the name
		// "ABCD" uses "ABC". The value is then split at commas, untrimmed, into the core list.
		return families.stringPropertyNames().stream().filter(name::startsWith).max(Comparator.comparingInt(String::length))
				.map(family -> new Mcu(Arrays.asList(families.getProperty(family).split(",")))).orElse(null);
	}
}
