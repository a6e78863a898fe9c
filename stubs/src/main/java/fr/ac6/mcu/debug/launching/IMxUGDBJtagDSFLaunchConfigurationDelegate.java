/* Stand-in for the base debug plug-in's launch delegate interface. */
package fr.ac6.mcu.debug.launching;

import fr.ac6.mcu.debug.openocd.engine.generator.IMxUOpenOCDScriptGenerator;
import fr.ac6.mcu.debug.openocd.engine.interpreter.IMxUOpenOCDScriptInterpreter;
import fr.ac6.mcu.debug.ui.IMxUGDBJtagLaunchConfigurationTabGroup;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.model.ISourceLocator;

public interface IMxUGDBJtagDSFLaunchConfigurationDelegate {

	ILaunchConfigurationType getLaunchConfigType();

	IMxUGDBJtagLaunchConfigurationTabGroup getGDBJtagLaunchConfigurationTabGroup();

	IMxUGdbLaunch createIGdbLaunch(ILaunchConfiguration configuration, String mode, ISourceLocator locator) throws CoreException;

	IMxUOpenOCDScriptGenerator getOpenOCDScriptGenerator(ILaunchConfiguration config);

	IMxUOpenOCDScriptInterpreter getOpenOCDScriptInterpreter(ILaunchConfiguration launchConfig, File openOCDScriptFile);
}
