/*
 * ConfigurationTest strips this nature id from .project to test support by MCU name alone.
 */
package com.st.stm32cube.ide.mpu.projectnatures.core;

public class MPUEmbeddedMCUProjectNature {
	public static final String NATURE_ID = "com.st.stm32cube.ide.mpu.MPUEmbeddedMCUProjectNature";
}
