/*
 * Assembles the MPU GDB JTAG launch tab group by supplying MPU startup and debugger tabs to the
 * inherited group. Both setDefaults overloads apply the superclass defaults first and then force a
 * foreground launch, so the flag ends up false whatever the parent wrote.
 */
package com.st.stm32ide.mpu.debug.ui;

import fr.ac6.mcu.debug.ui.IMxUDebuggerTab;
import fr.ac6.mcu.debug.ui.IMxUStartupTab;
import fr.ac6.mcu.debug.ui.MCUGDBJtagLaunchConfigurationTabGroup;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.IDebugUIConstants;

@SuppressWarnings("restriction")
public class MPUGDBJtagLaunchConfigurationTabGroup extends MCUGDBJtagLaunchConfigurationTabGroup {

	/**
	 * A new tab instance is created on each call.
	 */
	public IMxUStartupTab getStartupTab() {
		return new MPUStartupTab();
	}
	
	public IMxUDebuggerTab getDebuggerTab() {
		return new MPUDebuggerTab();
	}

	@Override
	public void setDefaults(final ILaunchConfigurationWorkingCopy configuration) {
		super.setDefaults(configuration);
		forceForeground(configuration);
	}
	
	@Override
	public void setDefaults(final IProject project, final ILaunchConfigurationWorkingCopy configuration) {
		super.setDefaults(project, configuration);
		forceForeground(configuration);
	}
	
	/**
	 * Setting the launch-in-background attribute to false makes the launch run in the foreground.
	 */
	private void forceForeground(final ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute(IDebugUIConstants.ATTR_LAUNCH_IN_BACKGROUND, false);
	}

}
