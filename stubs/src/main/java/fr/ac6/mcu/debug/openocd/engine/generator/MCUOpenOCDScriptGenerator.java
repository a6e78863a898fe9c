/*
 * Stand-in for the base debug plug-in's OpenOCD script generator: renders the template (the
 * $name / ${name} references to configName and gdbPort; other references, such as Tcl
 * variables, are left as they are, as Velocity leaves undefined references) into
 * <project>/<configuration name>.cfg.
 */
package fr.ac6.mcu.debug.openocd.engine.generator;

import fr.ac6.mcu.debug.launching.MCUGDBJtagDSFLaunchConfigurationDelegate;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.debug.gdbjtag.core.IGDBJtagConstants;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;

public abstract class MCUOpenOCDScriptGenerator implements IMxUOpenOCDScriptGenerator {

	/** OpenOCD's own default GDB port, used when the configuration has none. */
	public static final int DEFAULT_GDB_PORT = 3333;

	private static final Pattern REFERENCE = Pattern.compile("\\$(\\w+)|\\$\\{(\\w+)\\}"); //$NON-NLS-1$

	protected final ILaunchConfiguration config;

	public MCUOpenOCDScriptGenerator(ILaunchConfiguration config) {
		this.config = config;
	}

	public abstract String getOpenOCDScriptTemplateFile();

	public abstract File getOpenOCDScriptTemplateRepository() throws URISyntaxException, IOException;

	public File getOpenOCDScriptFile() throws CoreException {
		return new File(MCUGDBJtagDSFLaunchConfigurationDelegate.getProject(config).getLocation().toFile(),
				config.getName() + ".cfg"); //$NON-NLS-1$
	}

	@Override
	public File generate() throws CoreException {
		Map<String, String> values = Map.of("configName", config.getName(), //$NON-NLS-1$
				"gdbPort", Integer.toString(config.getAttribute(IGDBJtagConstants.ATTR_PORT_NUMBER, DEFAULT_GDB_PORT))); //$NON-NLS-1$
		File template = null;
		try {
			template = new File(getOpenOCDScriptTemplateRepository(), getOpenOCDScriptTemplateFile());
			Matcher m = REFERENCE.matcher(Files.readString(template.toPath()));
			String script = m.replaceAll(r -> Matcher.quoteReplacement(
					values.getOrDefault(r.group(1) != null ? r.group(1) : r.group(2), r.group())));
			File scriptFile = getOpenOCDScriptFile();
			Files.writeString(scriptFile.toPath(), script);
			return scriptFile;
		} catch (IOException | URISyntaxException e) {
			throw new CoreException(Status.error("Cannot write the OpenOCD script from the template " + template, e)); //$NON-NLS-1$
		}
	}
}
