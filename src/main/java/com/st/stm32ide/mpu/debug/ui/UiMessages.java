/*
 * Localized labels for the load-image buttons; the static block has NLS fill each public String
 * field from the bundle named after this class.
 */
package com.st.stm32ide.mpu.debug.ui;

import org.eclipse.osgi.util.NLS;

@SuppressWarnings("nls")
public class UiMessages extends NLS
{
	public static String Startup_loadImage_SerialDevice_Btn_Text;

	public static String Startup_loadImage_LinuxCore_Btn_Text;


	static
	{
		NLS.initializeMessages(UiMessages.class.getCanonicalName(), UiMessages.class);
	}

	private UiMessages()
	{
		// Cannot be instantiated
	}
}
