/*
 * Empty interface in the image-load package; it declares no constants or methods.
 */
package com.st.stm32ide.mpu.debug.img.load;

public interface IIMGLOADConfigurationConstants {
}
