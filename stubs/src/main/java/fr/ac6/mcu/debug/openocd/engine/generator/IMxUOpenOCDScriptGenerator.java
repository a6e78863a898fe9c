/* Stand-in for the base debug plug-in's OpenOCD script generator interface. */
package fr.ac6.mcu.debug.openocd.engine.generator;

import fr.ac6.mcu.debug.openocd.variables.IMxUOpenOCDEnvironmentVariableResolver;

import java.io.File;

import org.eclipse.core.runtime.CoreException;

public interface IMxUOpenOCDScriptGenerator {

	/**
	 * Writes the configuration's OpenOCD script from the template and returns its file.
	 */
	File generate() throws CoreException;

	/**
	 * Folder of the board scripts the generated script relies on (a script repository, -s).
	 */
	File getOpenOCDBoardScriptRepository();

	IMxUOpenOCDEnvironmentVariableResolver getOpenOCDEnvironmentVariableResolver();
}
