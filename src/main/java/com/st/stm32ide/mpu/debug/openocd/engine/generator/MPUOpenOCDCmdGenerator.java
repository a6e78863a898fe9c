/*
 * Gives the inherited MCU OpenOCD command generator the MPU pieces it needs: an MPU script
 * generator and the OpenOCD scripts directory under the MPU plugin's resource location. If
 * resolving that location throws, the stack trace is printed and null is returned, so callers must
 * handle null.
 */
package com.st.stm32ide.mpu.debug.openocd.engine.generator;

import com.st.stm32ide.mpu.debug.IMPUDebugConstants;
import com.st.stm32ide.mpu.debug.MPUDebugPlugin;

import fr.ac6.mcu.debug.openocd.engine.generator.IMxUOpenOCDCmdGenerator;
import fr.ac6.mcu.debug.openocd.engine.generator.IMxUOpenOCDScriptGenerator;
import fr.ac6.mcu.debug.openocd.engine.generator.MCUOpenOCDCmdGenerator;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.eclipse.debug.core.ILaunchConfiguration;

public class MPUOpenOCDCmdGenerator extends MCUOpenOCDCmdGenerator implements IMxUOpenOCDCmdGenerator {

	public MPUOpenOCDCmdGenerator(ILaunchConfiguration launchConfig, File scriptFile) {
		super(launchConfig, scriptFile);
	}

	@Override
	public IMxUOpenOCDScriptGenerator getOpenOCDScriptGenerator(ILaunchConfiguration launchConfig) {
		// A new script generator is built from the given configuration on every call; nothing is
		// cached.
		return new MPUOpenOCDScriptGenerator(launchConfig);
	}

	@Override
	public File getOpenOCDScriptRepository() {
		try {
			return new File(MPUDebugPlugin.getResourceLocation(), IMPUDebugConstants.OPENOCD_SCRIPTS_DIR);
		} catch (URISyntaxException | IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
