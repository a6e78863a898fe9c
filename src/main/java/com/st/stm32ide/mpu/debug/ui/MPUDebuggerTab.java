/*
 * Provides the debugger tab for MPU launch configurations by reusing the inherited MCU tab and
 * swapping in MPU-specific OpenOCD defaults and helpers. doSetDefaults lets the superclass fill
 * the working copy first, then overwrites the OpenOCD command and the GDB port. The three factory
 * methods each build a new MPU OpenOCD script generator, variable resolver or script interpreter,
 * passing on the configuration and script file given by the caller.
 */
package com.st.stm32ide.mpu.debug.ui;

import com.st.stm32ide.mpu.debug.openocd.engine.generator.MPUOpenOCDScriptGenerator;
import com.st.stm32ide.mpu.debug.openocd.engine.interpreter.MPUOpenOCDScriptInterpreter;
import com.st.stm32ide.mpu.debug.openocd.variables.MPUOpenOCDEnvironmentVariableResolver;

import fr.ac6.mcu.debug.openocd.engine.generator.IMxUOpenOCDScriptGenerator;
import fr.ac6.mcu.debug.openocd.engine.interpreter.IMxUOpenOCDScriptInterpreter;
import fr.ac6.mcu.debug.openocd.variables.IMxUOpenOCDEnvironmentVariableResolver;
import fr.ac6.mcu.debug.ui.IMxUDebuggerTab;
import fr.ac6.mcu.debug.ui.MCUDebuggerTab;

import java.io.File;

import org.eclipse.cdt.debug.gdbjtag.core.IGDBJtagConstants;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;

/**
 * Debugger main tab.
 */
public class MPUDebuggerTab extends MCUDebuggerTab implements IMxUDebuggerTab {

	/**
	 * Empty on every OS other than "win32", so the binary is "openocd" there and "openocd.exe" on
	 * Windows.
	 */
	public static final String OS_EXE_EXT = Platform.getOS().equals("win32") ? ".exe" : "";
	/**
	 * The path is quoted so a directory with spaces stays one argument, and -d1 sits after the
	 * closing quote as a separate option; on Linux this yields
	 * "${openstm32_openocd_mpu_path}/openocd" -d1, with the variable left for later resolution.
	 */
	public static final String DEFAULT_OPENOCD_NAME = "\"${openstm32_openocd_mpu_path}" + File.separatorChar + "openocd" + OS_EXE_EXT + "\" -d1";
	public static final int DEFAULT_OPENOCD_PORT = 3333;

	/**
	 * The tab already is an AbstractLaunchConfigurationTab through MCUDebuggerTab, so it returns
	 * itself.
	 */
	public AbstractLaunchConfigurationTab getAbstractLaunchConfigurationTab() {
		return this;
	}
	
	@Override
	public void doSetDefaults(ILaunchConfigurationWorkingCopy config) {
		// Must run first, or the superclass defaults would replace the two MPU values set below.
		super.doSetDefaults(config);	
		
		// overwrite the default OpenOCD binary
		config.setAttribute("fr.ac6.mcu.ide.OPENOCD_NAME", DEFAULT_OPENOCD_NAME);
		// change the default port to 3333
		config.setAttribute(IGDBJtagConstants.ATTR_PORT_NUMBER, DEFAULT_OPENOCD_PORT);
	}
	
	public IMxUOpenOCDScriptGenerator getOpenOCDScriptGenerator(final ILaunchConfiguration config) {
		return new MPUOpenOCDScriptGenerator(config);
	}
	
	public IMxUOpenOCDEnvironmentVariableResolver getOpenOCDEnvironmentVariableResolver() {
		return new MPUOpenOCDEnvironmentVariableResolver();
	}

	public IMxUOpenOCDScriptInterpreter getOpenOCDScriptInterpreter(final ILaunchConfiguration config, final File openOCDScriptFile) {
		return new MPUOpenOCDScriptInterpreter(config, openOCDScriptFile);
	}
	
	/**
	 * Always false, so the generator's show-option-group button is reported as disabled for MPU
	 * launches.
	 */
	public boolean isGeneratorShowOptionGroupBtnEnabled() {
		return false;
	}

}
