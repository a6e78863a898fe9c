/* Stand-in for the base debug plug-in's OpenOCD command generator. */
package fr.ac6.mcu.debug.openocd.engine.generator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;

public abstract class MCUOpenOCDCmdGenerator implements IMxUOpenOCDCmdGenerator {

	/** The OpenOCD command of a configuration (executable and options, may hold ${...} variables). */
	public static final String ATTR_OPENOCD_NAME = "fr.ac6.mcu.ide.OPENOCD_NAME"; //$NON-NLS-1$

	protected final ILaunchConfiguration launchConfig;
	protected final File scriptFile;

	public MCUOpenOCDCmdGenerator(ILaunchConfiguration launchConfig, File scriptFile) {
		this.launchConfig = launchConfig;
		this.scriptFile = scriptFile;
	}

	public abstract IMxUOpenOCDScriptGenerator getOpenOCDScriptGenerator(ILaunchConfiguration launchConfig);

	public abstract File getOpenOCDScriptRepository();

	@Override
	public String[] getCommandLine(String defaultCommand) throws CoreException {
		String command = VariablesPlugin.getDefault().getStringVariableManager()
				.performStringSubstitution(launchConfig.getAttribute(ATTR_OPENOCD_NAME, defaultCommand));
		List<String> cmdLine = new ArrayList<>(Arrays.asList(DebugPlugin.parseArguments(command)));
		IMxUOpenOCDScriptGenerator generator = getOpenOCDScriptGenerator(launchConfig);
		Set<File> repositories = new LinkedHashSet<>(Arrays.asList(getOpenOCDScriptRepository(),
				generator.getOpenOCDBoardScriptRepository(),
				generator.getOpenOCDEnvironmentVariableResolver().getCommonReferenceOpenOCDScriptRepository()));
		for (File repository : repositories) {
			if (repository != null) {
				cmdLine.add("-s"); //$NON-NLS-1$
				cmdLine.add(repository.getAbsolutePath());
			}
		}
		cmdLine.add("-f"); //$NON-NLS-1$
		cmdLine.add(scriptFile.getAbsolutePath());
		return cmdLine.toArray(new String[cmdLine.size()]);
	}
}
