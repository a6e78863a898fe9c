/* Stand-in for the base debug plug-in's tab group interface. */
package fr.ac6.mcu.debug.ui;

import org.eclipse.core.resources.IProject;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;

public interface IMxUGDBJtagLaunchConfigurationTabGroup extends ILaunchConfigurationTabGroup {

	/** The defaults of a configuration for the project: its name, its binary, then the tabs' defaults. */
	void setDefaults(IProject project, ILaunchConfigurationWorkingCopy configuration);
}
