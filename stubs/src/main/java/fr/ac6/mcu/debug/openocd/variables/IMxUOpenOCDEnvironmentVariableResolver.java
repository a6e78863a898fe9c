/* Stand-in for the base debug plug-in's OpenOCD variable resolver interface. */
package fr.ac6.mcu.debug.openocd.variables;

import java.io.File;

import org.eclipse.core.variables.IDynamicVariableResolver;

public interface IMxUOpenOCDEnvironmentVariableResolver extends IDynamicVariableResolver {

	/**
	 * The reference OpenOCD scripts folder, handed to OpenOCD as a script repository (-s).
	 */
	File getCommonReferenceOpenOCDScriptRepository();
}
