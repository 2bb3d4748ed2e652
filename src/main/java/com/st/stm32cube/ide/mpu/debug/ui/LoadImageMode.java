/*
 * Image loading modes; only Engineering answers true to loading through the serial device.
 */
package com.st.stm32cube.ide.mpu.debug.ui;

/**
 * How the image reaches the board: through the serial device (Engineering) or over the network (Production)
 */
public enum LoadImageMode {
	Engineering, Production;

	public boolean isLoadImageThruSerialDevice() {
		return this == Engineering;
	}
}
