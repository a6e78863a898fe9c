/* Stand-in for the base debug plug-in's Startup tab interface. */
package fr.ac6.mcu.debug.ui;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;

public interface IMxUStartupTab {

	AbstractLaunchConfigurationTab getAbstractLaunchConfigurationTab();
}
