/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.st.stm32ide.mpu.debug.ui;

public class MPUStartupSerialConnection {
}
