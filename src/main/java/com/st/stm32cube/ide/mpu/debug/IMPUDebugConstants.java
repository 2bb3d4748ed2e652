/*
 * The default mode is Production, for which isLoadImageThruSerialDevice is false.
 */
package com.st.stm32cube.ide.mpu.debug;

import com.st.stm32cube.ide.mpu.debug.ui.LoadImageMode;

public interface IMPUDebugConstants {
	LoadImageMode DEFAULT_LOAD_IMAGE_MODE = LoadImageMode.Production;
}
