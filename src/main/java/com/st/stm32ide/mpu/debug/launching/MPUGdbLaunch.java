/*
 * Supplies the MPU pieces of a GDB launch: the OpenOCD command generator, variable resolver, tool
 * resolver key and default OpenOCD command. It also stores the OpenOCD port number in the launch
 * configuration around the start of the OpenOCD process. An instance is created by the MPU launch
 * delegate through createIGdbLaunch.
 */
package com.st.stm32ide.mpu.debug.launching;

import com.st.stm32ide.mpu.debug.openocd.engine.generator.MPUOpenOCDCmdGenerator;
import com.st.stm32ide.mpu.debug.openocd.variables.MPUOpenOCDEnvironmentVariableResolver;
import com.st.stm32ide.mpu.debug.ui.MPUDebuggerTab;

import fr.ac6.mcu.debug.launching.IMxUGdbLaunch;
import fr.ac6.mcu.debug.launching.MCUGdbLaunch;
import fr.ac6.mcu.debug.openocd.engine.generator.IMxUOpenOCDCmdGenerator;
import fr.ac6.mcu.debug.openocd.variables.IMxUOpenOCDEnvironmentVariableResolver;

import java.io.File;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.ISourceLocator;

public class MPUGdbLaunch extends MCUGdbLaunch implements IMxUGdbLaunch {

	/**
	 * Default openocd port
	 */
	public static final int DEFAULT_OPENOCD_PORT = 3333;

	public MPUGdbLaunch(ILaunchConfiguration launchConfiguration, String mode, ISourceLocator locator) {
			super(launchConfiguration, mode, locator);
	}

	/**
	 * Returns this object so that callers working through the interface reach the inherited
	 * GdbLaunch.
	 */
	public GdbLaunch getGDBLaunch() {
		return this;
	}

	public IMxUOpenOCDCmdGenerator getOpenOCDCmdGenerator(ILaunchConfiguration configuration, File scriptFile) {
		return new MPUOpenOCDCmdGenerator(configuration, scriptFile);
	}

	public IMxUOpenOCDEnvironmentVariableResolver getOpenOCDEnvironmentVariableResolver() {
		return new MPUOpenOCDEnvironmentVariableResolver();
	}

	public String getToolResolverId() {
		return "MPU_RESOLVER_KEY";
	}

	public String getOpenOCDDefaultCommand() {
		return MPUDebuggerTab.DEFAULT_OPENOCD_NAME;
	}

	/**
	 * Adds the openocd process to the launch configuration
	 * The port value is saved in the launch config before and after launching openocd
	 */
	@Override
	public IProcess addOpenOCDProcess(ILaunchConfiguration configuration, String mode) throws CoreException {
		// Writing the value explicitly stores it even when the configuration had no port set.
		int value = configuration.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.portNumber", DEFAULT_OPENOCD_PORT);
		// Saving before the inherited method starts OpenOCD means the stored configuration already
		// holds the port when the process is set up.
		ILaunchConfigurationWorkingCopy configurationWorkingCopy = configuration.getWorkingCopy();
		configurationWorkingCopy.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.portNumber", value);
		configurationWorkingCopy.doSave();

		IProcess openOCDProcess = super.addOpenOCDProcess(configuration, mode);

		// The port read on entry is set again through the same working copy and saved after the
		// process has been added.
		configurationWorkingCopy.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.portNumber", value);
		configurationWorkingCopy.doSave();

		return openOCDProcess;
	}

}
