/* Stand-in for the base debug plug-in's per-core Startup panel interface. */
package fr.ac6.mcu.debug.ui;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public interface IMxUStartupCoreTab {

	void initializeFrom(ILaunchConfiguration config);

	boolean isValid(ILaunchConfiguration config);

	/** Writes the panel's attributes, their keys ending with suffix ("" for core 0, "_i" for core i). */
	void performApply(ILaunchConfigurationWorkingCopy config, String suffix);

	void dispose();
}
