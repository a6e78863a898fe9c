/* Stand-in for the base debug plug-in's OpenOCD script interpreter: reads the script's "source [find ...]" lines. */
package fr.ac6.mcu.debug.openocd.engine.interpreter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;

public abstract class MCUOpenOCDScriptInterpreter implements IMxUOpenOCDScriptInterpreter {

	private static final Pattern SOURCE_FIND = Pattern.compile("^\\s*source\\s+\\[\\s*find\\s+([^\\]\\s]+)\\s*\\]", Pattern.MULTILINE); //$NON-NLS-1$

	protected final ILaunchConfiguration launchConfig;
	protected final File openocdScript;

	public MCUOpenOCDScriptInterpreter(ILaunchConfiguration launchConfig, File openocdScript) {
		this.launchConfig = launchConfig;
		this.openocdScript = openocdScript;
	}

	public abstract File getOpenOCDScriptRepository() throws CoreException;

	@Override
	public void checkSourcedScripts() throws CoreException {
		File repository = getOpenOCDScriptRepository();
		try {
			Matcher m = SOURCE_FIND.matcher(Files.readString(openocdScript.toPath()));
			while (m.find()) {
				if (!new File(repository, m.group(1)).isFile())
					throw new CoreException(Status.error(String.format("%s sources '%s', which is not in %s", //$NON-NLS-1$
							openocdScript, m.group(1), repository)));
			}
		} catch (IOException e) {
			throw new CoreException(Status.error("Cannot read the OpenOCD script " + openocdScript, e)); //$NON-NLS-1$
		}
	}
}
