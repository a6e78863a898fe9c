/*
 * Stand-in for the base debug plug-in's launch delegate: the launch is the one the subclass
 * creates; launching writes the OpenOCD script, checks it and starts OpenOCD in the launch.
 * GDB is not rebuilt: no debug session is started.
 */
package fr.ac6.mcu.debug.launching;

import java.io.File;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

public abstract class MCUGDBJtagDSFLaunchConfigurationDelegate extends LaunchConfigurationDelegate
		implements IMxUGDBJtagDSFLaunchConfigurationDelegate {

	/** The configuration's project name (CDT's attribute). */
	public static final String ATTR_PROJECT_NAME = "org.eclipse.cdt.launch.PROJECT_ATTR"; //$NON-NLS-1$

	/**
	 * The workspace project named by the configuration, or null when it names none.
	 */
	public static IProject getProject(ILaunchConfiguration config) throws CoreException {
		String name = config.getAttribute(ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
		return name.isEmpty() ? null : ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	protected ILaunchManager getLaunchManager() {
		return DebugPlugin.getDefault().getLaunchManager();
	}

	@Override
	public ILaunch getLaunch(ILaunchConfiguration configuration, String mode) throws CoreException {
		return createIGdbLaunch(configuration, mode, null).getGDBLaunch();
	}

	/**
	 * Fails when the configuration's project is missing or closed, or its program file does not
	 * exist.
	 */
	@Override
	public boolean preLaunchCheck(ILaunchConfiguration config, String mode, IProgressMonitor monitor) throws CoreException {
		if (!super.preLaunchCheck(config, mode, monitor))
			return false;
		IProject project = getProject(config);
		if (project == null || !project.isOpen())
			throw new CoreException(Status.error(String.format("The project of '%s' is missing or closed.", config.getName()))); //$NON-NLS-1$
		String program = CDebugUtils.getProgramName(config);
		if (program == null || !project.getLocation().append(program).toFile().isFile())
			throw new CoreException(Status.error(String.format("The program '%s' does not exist in project '%s'.", program, project.getName()))); //$NON-NLS-1$
		return true;
	}

	@Override
	public void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		monitor.subTask("Writing the OpenOCD script"); //$NON-NLS-1$
		File script = getOpenOCDScriptGenerator(config).generate();
		getOpenOCDScriptInterpreter(config, script).checkSourcedScripts();
		launch.setAttribute(MCUGdbLaunch.ATTR_OPENOCD_SCRIPT, script.getAbsolutePath());
		monitor.subTask("Starting OpenOCD"); //$NON-NLS-1$
		((IMxUGdbLaunch) launch).addOpenOCDProcess(config, mode);
	}
}
