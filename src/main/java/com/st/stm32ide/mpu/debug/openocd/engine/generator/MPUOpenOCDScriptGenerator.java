/*
 * Points the inherited MCU OpenOCD script generator at MPU resources: a template file name, a
 * template directory, a board script directory and an MPU variable resolver. Both directories are
 * subfolders of the same OpenOCD scripts directory, joined with File.separator and resolved
 * against the plugin's resource location on each call.
 */
package com.st.stm32ide.mpu.debug.openocd.engine.generator;

import com.st.stm32ide.mpu.debug.IMPUDebugConstants;
import com.st.stm32ide.mpu.debug.MPUDebugPlugin;
import com.st.stm32ide.mpu.debug.openocd.variables.MPUOpenOCDEnvironmentVariableResolver;

import fr.ac6.mcu.debug.openocd.engine.generator.IMxUOpenOCDScriptGenerator;
import fr.ac6.mcu.debug.openocd.engine.generator.MCUOpenOCDScriptGenerator;
import fr.ac6.mcu.debug.openocd.variables.IMxUOpenOCDEnvironmentVariableResolver;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.eclipse.debug.core.ILaunchConfiguration;

public class MPUOpenOCDScriptGenerator extends MCUOpenOCDScriptGenerator implements IMxUOpenOCDScriptGenerator {

	/**
	 * This is a relative path, such as scripts-dir/board on Unix, that only becomes absolute once
	 * it is resolved in getOpenOCDScriptTemplateRepository.
	 */
	private static final String OPENOCD_SCRIPT_TEMPLATE_REPOSITORY = IMPUDebugConstants.OPENOCD_SCRIPTS_DIR +
			File.separator + "board";
	private static final String OPENOCD_SCRIPT_TEMPLATE = "stm32_st_board.vm";
	private static final String OPENOCD_BOARD_SCRIPT_REPOSITORY = IMPUDebugConstants.OPENOCD_SCRIPTS_DIR +
			File.separator + "st_board";

	public MPUOpenOCDScriptGenerator(ILaunchConfiguration config) {
		super(config);
	}

	@Override
	public String getOpenOCDScriptTemplateFile() {
		return OPENOCD_SCRIPT_TEMPLATE;
	}

	@Override
	public File getOpenOCDScriptTemplateRepository() throws URISyntaxException, IOException {
		// Unlike the board repository below, a failed location lookup here is thrown to the caller
		// rather than turned into null.
		return new File(MPUDebugPlugin.getResourceLocation(), OPENOCD_SCRIPT_TEMPLATE_REPOSITORY) ;
	}
	
	@Override
	public File getOpenOCDBoardScriptRepository() {
		try {
			// Failures here are printed and end in a null return, so board script lookups must
			// handle null.
			return new File(MPUDebugPlugin.getResourceLocation(), OPENOCD_BOARD_SCRIPT_REPOSITORY);
		} catch (URISyntaxException | IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public IMxUOpenOCDEnvironmentVariableResolver getOpenOCDEnvironmentVariableResolver() {
		// A fresh resolver is returned on every call.
		return new MPUOpenOCDEnvironmentVariableResolver();
	}

}
