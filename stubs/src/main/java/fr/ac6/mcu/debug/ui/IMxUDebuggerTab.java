/* Stand-in for the base debug plug-in's Debugger tab interface. */
package fr.ac6.mcu.debug.ui;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;

public interface IMxUDebuggerTab {

	AbstractLaunchConfigurationTab getAbstractLaunchConfigurationTab();
}
