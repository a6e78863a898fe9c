/*
 * Launch shortcut that keeps the base shortcut's behavior but supplies the MPU launch
 * configuration delegate.
 */
package com.st.stm32ide.mpu.debug.launching;

import fr.ac6.mcu.debug.launching.DebugLaunchShortcut;
import fr.ac6.mcu.debug.launching.IMxUGDBJtagDSFLaunchConfigurationDelegate;

public class MPUDebugLaunchShortcut extends DebugLaunchShortcut {

	public MPUDebugLaunchShortcut() {
	}

	@Override
	/**
	 * Returns the MPU-specific GDB JTAG DSF launch configuration delegate.
	 */
	public IMxUGDBJtagDSFLaunchConfigurationDelegate getGDBJtagDSFLaunchConfigurationDelegate() {
		// A new delegate is created on every call; none is cached.
		return new MPUGDBJtagDSFLaunchConfigurationDelegate();
	}

}
