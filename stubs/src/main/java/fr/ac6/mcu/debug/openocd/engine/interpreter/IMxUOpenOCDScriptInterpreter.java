/* Stand-in for the base debug plug-in's OpenOCD script interpreter interface. */
package fr.ac6.mcu.debug.openocd.engine.interpreter;

import org.eclipse.core.runtime.CoreException;

public interface IMxUOpenOCDScriptInterpreter {

	/**
	 * Fails when a script that the OpenOCD script sources with [find ...] is not in the script
	 * repository.
	 */
	void checkSourcedScripts() throws CoreException;
}
