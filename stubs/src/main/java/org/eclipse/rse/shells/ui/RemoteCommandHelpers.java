/* Stand-in for RSE: finds the command (shell) subsystem of a host. */
package org.eclipse.rse.shells.ui;

import org.eclipse.rse.core.model.Host;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.subsystems.shells.core.subsystems.servicesubsystem.ShellServiceSubSystem;

public class RemoteCommandHelpers {

	public static ShellServiceSubSystem getCmdSubSystem(IHost host) {
		return ((Host) host).getShellSubSystem();
	}
}
