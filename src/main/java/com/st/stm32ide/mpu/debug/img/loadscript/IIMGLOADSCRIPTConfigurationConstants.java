/*
 * Declares one string constant, DEFAULT_IMG_SHELL_PATH, with value "Shell".
 */
package com.st.stm32ide.mpu.debug.img.loadscript;

public interface IIMGLOADSCRIPTConfigurationConstants {

	public static final String DEFAULT_IMG_SHELL_PATH = "Shell";
	
}
