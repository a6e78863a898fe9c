/* Stand-in for the base debug plug-in's MCUDebugPlugin: only its error log. */
package fr.ac6.mcu.debug;

import org.eclipse.core.runtime.ILog;

public class MCUDebugPlugin {

	/**
	 * Writes the exception to the Eclipse error log, under the stand-ins' bundle.
	 */
	public static void logException(Throwable e) {
		ILog.of(MCUDebugPlugin.class).error(String.valueOf(e.getMessage()), e);
	}
}
