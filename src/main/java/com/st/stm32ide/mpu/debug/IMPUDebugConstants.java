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

	/**
	 * The board's Ethernet-over-USB address: 192.168.7.2 unless the system property
	 * com.st.stm32ide.mpu.debug.usbInetAddress names another.
	 */
	String USB_INET_ADDRESS = System.getProperty("com.st.stm32ide.mpu.debug.usbInetAddress", "192.168.7.2"); //$NON-NLS-1$ //$NON-NLS-2$
}
