/*
 * Empty interface that declares no constants and no methods.
 */
package com.st.stm32ide.mpu.debug.img.download;

public interface IIMGDOWNLOADConfigurationConstants  {

}
