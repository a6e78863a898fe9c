package com.st.stm32ide.mpu.debug.img;

/**
 * This interface defines some useful constant values.
 */
public interface IIMGConfigurationConstants {

	/**
	 * Download and load both default to the same path variable; give them separate values if they
	 * must differ.
	 */
	public static final String DEFAULT_IMG_DOWNLOAD_PATHVAR = "${openstm32_openocd_path}"; //$NON-NLS-1$
	public static final String DEFAULT_IMG_LOAD_PATHVAR     = "${openstm32_openocd_path}"; //$NON-NLS-1$
    /** Default serial device */
    public static final String DEFAULT_IMG_DOWNLOAD_SERIAL_DEVICE = "/dev/ttyUSB0"; //$NON-NLS-1$

}
