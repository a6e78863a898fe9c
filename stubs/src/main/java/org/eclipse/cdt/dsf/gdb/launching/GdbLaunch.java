/* Stand-in for CDT's GdbLaunch: a plain launch (no DSF session, GDB is not rebuilt). */
package org.eclipse.cdt.dsf.gdb.launching;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.ISourceLocator;

public class GdbLaunch extends Launch {

	public GdbLaunch(ILaunchConfiguration launchConfiguration, String mode, ISourceLocator locator) {
		super(launchConfiguration, mode, locator);
	}
}
