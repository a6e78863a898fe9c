/* Stand-in for the base debug plug-in's tab group: Debugger, Startup and Common tabs (no source lookup: GDB is not rebuilt). */
package fr.ac6.mcu.debug.ui;

import fr.ac6.mcu.debug.MCUDebugPlugin;
import fr.ac6.mcu.debug.launching.MCUGDBJtagDSFLaunchConfigurationDelegate;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;

public abstract class MCUGDBJtagLaunchConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup
		implements IMxUGDBJtagLaunchConfigurationTabGroup {

	public abstract IMxUStartupTab getStartupTab();

	public abstract IMxUDebuggerTab getDebuggerTab();

	@Override
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		setTabs(getDebuggerTab().getAbstractLaunchConfigurationTab(), getStartupTab().getAbstractLaunchConfigurationTab(),
				new CommonTab());
	}

	/**
	 * With a resource selected in the workbench, the defaults for its project.
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		IResource resource = DebugUITools.getSelectedResource();
		if (resource != null && resource.getProject() != null)
			setDefaults(resource.getProject(), configuration);
		else
			super.setDefaults(configuration);
	}

	@Override
	public void setDefaults(IProject project, ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute(MCUGDBJtagDSFLaunchConfigurationDelegate.ATTR_PROJECT_NAME, project.getName());
		try {
			IFile binary = MCUTabUtils.findBinary(project);
			if (binary != null)
				configuration.setAttribute(CDebugUtils.ATTR_PROGRAM_NAME, binary.getProjectRelativePath().toString());
		} catch (CoreException e) {
			MCUDebugPlugin.logException(e);
		}
		super.setDefaults(configuration);
	}
}
