/* Stand-in for CDT's CDebugUtils: only the program name of a launch configuration. */
package org.eclipse.cdt.debug.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;

public class CDebugUtils {

	public static final String ATTR_PROGRAM_NAME = "org.eclipse.cdt.launch.PROGRAM_NAME"; //$NON-NLS-1$

	/**
	 * The program attribute (a path relative to the project), ${...} variables resolved, or null
	 * when unset.
	 */
	public static String getProgramName(ILaunchConfiguration configuration) throws CoreException {
		String programName = configuration.getAttribute(ATTR_PROGRAM_NAME, (String) null);
		if (programName != null)
			programName = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(programName);
		return programName;
	}
}
