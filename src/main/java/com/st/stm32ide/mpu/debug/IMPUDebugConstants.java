package com.st.stm32ide.mpu.debug;

import com.st.stm32ide.mpu.debug.ui.MPUStartupCoreTab.LoadImageMode;

public interface IMPUDebugConstants {

	/**
	 * Load image mode of a new configuration: through the Linux core (remoteproc).
	 */
	LoadImageMode DEFAULT_LOAD_IMAGE_MODE = LoadImageMode.Production;

	/**
	 * OpenOCD scripts folder, under the plug-in's resource location.
	 */
	String OPENOCD_SCRIPTS_DIR = "openocd"; //$NON-NLS-1$
}
