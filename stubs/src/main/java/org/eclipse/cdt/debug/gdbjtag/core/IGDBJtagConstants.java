/* Stand-in for CDT's IGDBJtagConstants: the launch attributes the plug-in and the base stand-ins use. */
package org.eclipse.cdt.debug.gdbjtag.core;

public interface IGDBJtagConstants {

	String ATTR_PORT_NUMBER = "org.eclipse.cdt.debug.gdbjtag.core.portNumber"; //$NON-NLS-1$
	String ATTR_LOAD_IMAGE = "org.eclipse.cdt.debug.gdbjtag.core.loadImage"; //$NON-NLS-1$
	String ATTR_INIT_COMMANDS = "org.eclipse.cdt.debug.gdbjtag.core.initCommands"; //$NON-NLS-1$
	String ATTR_SET_STOP_AT = "org.eclipse.cdt.debug.gdbjtag.core.setStopAt"; //$NON-NLS-1$
	String ATTR_STOP_AT = "org.eclipse.cdt.debug.gdbjtag.core.stopAt"; //$NON-NLS-1$
}
