/* Stand-in for the base debug plug-in's OpenOCD command generator interface. */
package fr.ac6.mcu.debug.openocd.engine.generator;

import org.eclipse.core.runtime.CoreException;

public interface IMxUOpenOCDCmdGenerator {

	/**
	 * The OpenOCD command line: the configured OpenOCD command (defaultCommand when unset) with
	 * its ${...} variables resolved, the script repositories (-s) and the script (-f).
	 */
	String[] getCommandLine(String defaultCommand) throws CoreException;
}
