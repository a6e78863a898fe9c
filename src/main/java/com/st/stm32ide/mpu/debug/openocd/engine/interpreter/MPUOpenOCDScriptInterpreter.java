/*
 * Adapts the inherited MCU OpenOCD script interpreter to MPU by resolving its script repository to
 * the OpenOCD scripts directory under the MPU plugin's resource location.
 */
package com.st.stm32ide.mpu.debug.openocd.engine.interpreter;

import com.st.stm32ide.mpu.debug.IMPUDebugConstants;
import com.st.stm32ide.mpu.debug.MPUDebugPlugin;

import fr.ac6.mcu.debug.openocd.engine.interpreter.IMxUOpenOCDScriptInterpreter;
import fr.ac6.mcu.debug.openocd.engine.interpreter.MCUOpenOCDScriptInterpreter;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class MPUOpenOCDScriptInterpreter extends MCUOpenOCDScriptInterpreter implements IMxUOpenOCDScriptInterpreter {

	public MPUOpenOCDScriptInterpreter(ILaunchConfiguration launchConfig, File openocdScript) {
		super(launchConfig, openocdScript);
	}

	@Override
	public File getOpenOCDScriptRepository() throws CoreException {
		try {
			return new File(MPUDebugPlugin.getResourceLocation(), IMPUDebugConstants.OPENOCD_SCRIPTS_DIR);
		} catch (URISyntaxException | IOException e) {
			e.printStackTrace();
		}
		
		// This line is reached only when the location lookup threw. No CoreException is raised in
		// this method, so callers get null instead.
		return null;
	}
	
}
