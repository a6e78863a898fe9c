/*
 * Supplies an MPU variable resolver for OpenOCD scripts. Its common reference script repository is
 * the OpenOCD scripts directory under the MPU plugin's resource location, which is the same
 * directory the MPU command generator and interpreter return. If resolving the location throws, it
 * returns null after printing the stack trace.
 */
package com.st.stm32ide.mpu.debug.openocd.variables;

import com.st.stm32ide.mpu.debug.IMPUDebugConstants;
import com.st.stm32ide.mpu.debug.MPUDebugPlugin;

import fr.ac6.mcu.debug.openocd.variables.IMxUOpenOCDEnvironmentVariableResolver;
import fr.ac6.mcu.debug.openocd.variables.MCUOpenOCDEnvironmentVariableResolver;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

public class MPUOpenOCDEnvironmentVariableResolver extends MCUOpenOCDEnvironmentVariableResolver
		implements IMxUOpenOCDEnvironmentVariableResolver {

	public static final String VAR_OPENOCD_BINARY_ROOT_PATH = "openstm32_openocd_mpu_path";

	@Override
	public File getCommonReferenceOpenOCDScriptRepository() {
		try {
			return new File(MPUDebugPlugin.getResourceLocation(), IMPUDebugConstants.OPENOCD_SCRIPTS_DIR);
		} catch (URISyntaxException | IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

}
