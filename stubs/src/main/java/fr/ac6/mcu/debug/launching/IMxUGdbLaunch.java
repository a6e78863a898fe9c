/* Stand-in for the base debug plug-in's launch interface. */
package fr.ac6.mcu.debug.launching;

import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;

public interface IMxUGdbLaunch {

	/** The launch itself, as the launch the launch manager registers. */
	GdbLaunch getGDBLaunch();

	/** Starts OpenOCD on the script written for this launch, as a process of this launch. */
	IProcess addOpenOCDProcess(ILaunchConfiguration configuration, String mode) throws CoreException;
}
