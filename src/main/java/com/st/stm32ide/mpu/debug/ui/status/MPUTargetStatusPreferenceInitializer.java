/*
 * Registers defaults for the three target-status widget preferences in the plugin preference
 * store: a delay of 2 seconds, the widget off, and Uboot auto-reset on.
 */
package com.st.stm32ide.mpu.debug.ui.status;

import com.st.stm32ide.mpu.debug.MPUDebugPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class MPUTargetStatusPreferenceInitializer extends AbstractPreferenceInitializer {

	public static final String PREF_STATUS_WIDGET_DELAY="widget_delay";
	public static final String PREF_STATUS_WIDGET_STATE="widget_state";
	public static final String PREF_STATUS_WIDGET_UBOOT="widget_uboot";
	
	public MPUTargetStatusPreferenceInitializer() {
		
	}

	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore store = MPUDebugPlugin.getDefault().getPreferenceStore();
		store.setDefault(PREF_STATUS_WIDGET_DELAY, 2);
		// Starting false lets MPUStartupTab's default-setting step switch the widget on, and retry
		// the service lookup, the first time it runs.
		store.setDefault(PREF_STATUS_WIDGET_STATE, false);
		store.setDefault(PREF_STATUS_WIDGET_UBOOT, true);
	}

}
