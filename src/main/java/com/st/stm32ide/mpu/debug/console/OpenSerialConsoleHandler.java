package com.st.stm32ide.mpu.debug.console;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

/**
 * Handler of the command com.st.stm32ide.mpu.debug.connectconsole: opens the serial console on
 * the plugged target.
 */
public class OpenSerialConsoleHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		SerialConsoleManager.openDefaultSerialConsole(event);
		return null;
	}

}
