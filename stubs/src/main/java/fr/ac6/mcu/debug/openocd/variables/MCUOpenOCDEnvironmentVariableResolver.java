/*
 * Stand-in for the base debug plug-in's OpenOCD variable resolver: a dynamic string variable
 * (registered by the plug-in's plugin.xml) whose value is the folder holding the OpenOCD
 * executable found on the PATH.
 */
package fr.ac6.mcu.debug.openocd.variables;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.IDynamicVariable;

public abstract class MCUOpenOCDEnvironmentVariableResolver implements IMxUOpenOCDEnvironmentVariableResolver {

	@Override
	public String resolveValue(IDynamicVariable variable, String argument) throws CoreException {
		String exe = Platform.getOS().equals(Platform.OS_WIN32) ? "openocd.exe" : "openocd"; //$NON-NLS-1$ //$NON-NLS-2$
		String path = System.getenv("PATH"); //$NON-NLS-1$
		for (String dir : (path == null ? "" : path).split(File.pathSeparator)) { //$NON-NLS-1$
			if (!dir.isEmpty() && new File(dir, exe).canExecute())
				return new File(dir).getAbsolutePath();
		}
		throw new CoreException(Status.error(exe + " is not found in the PATH")); //$NON-NLS-1$
	}
}
