/* Stand-in for the base debug plug-in's launch: runs OpenOCD as a process of the launch (its output goes to the Console). */
package fr.ac6.mcu.debug.launching;

import fr.ac6.mcu.debug.openocd.engine.generator.IMxUOpenOCDCmdGenerator;

import java.io.File;
import java.util.Map;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.ISourceLocator;

public abstract class MCUGdbLaunch extends GdbLaunch implements IMxUGdbLaunch {

	/** Launch attribute: the OpenOCD script written for this launch. */
	public static final String ATTR_OPENOCD_SCRIPT = "fr.ac6.mcu.debug.openocdScript"; //$NON-NLS-1$

	public MCUGdbLaunch(ILaunchConfiguration launchConfiguration, String mode, ISourceLocator locator) {
		super(launchConfiguration, mode, locator);
	}

	public abstract IMxUOpenOCDCmdGenerator getOpenOCDCmdGenerator(ILaunchConfiguration configuration, File scriptFile);

	/** The OpenOCD command used when the configuration has none. */
	public abstract String getOpenOCDDefaultCommand();

	@Override
	public IProcess addOpenOCDProcess(ILaunchConfiguration configuration, String mode) throws CoreException {
		File script = new File(getAttribute(ATTR_OPENOCD_SCRIPT));
		String[] cmdLine = getOpenOCDCmdGenerator(configuration, script).getCommandLine(getOpenOCDDefaultCommand());
		Process process = DebugPlugin.exec(cmdLine, script.getParentFile());
		return DebugPlugin.newProcess(this, process, "OpenOCD", //$NON-NLS-1$
				Map.of(IProcess.ATTR_CMDLINE, DebugPlugin.renderArguments(cmdLine, null)));
	}
}
