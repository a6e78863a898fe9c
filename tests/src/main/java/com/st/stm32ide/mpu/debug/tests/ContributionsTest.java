/*
 * Checks, in the running workbench, three things the plug-in contributes: the target status
 * widget's preference defaults, the target service, which must come back as the same object on
 * every lookup, and an MPU launch configuration type that takes both run and debug modes. The
 * tests share no state and can run in any order.
 */
package com.st.stm32ide.mpu.debug.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.st.stm32ide.mpu.debug.IMPUTargetService;
import com.st.stm32ide.mpu.debug.MPUDebugPlugin;
import com.st.stm32ide.mpu.debug.ui.status.MPUTargetStatusPreferenceInitializer;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/** The plug-in's contributions are live in the running workbench. */
public class ContributionsTest {

	@Test
	public void preferenceDefaults() {
		IPreferenceStore store = MPUDebugPlugin.getDefault().getPreferenceStore();
		// The getDefault calls read the initializer's defaults and not values stored in the
		// workspace, so these checks pass whatever a user has set.
		assertEquals(2, store.getDefaultInt(MPUTargetStatusPreferenceInitializer.PREF_STATUS_WIDGET_DELAY));
		assertFalse(store.getDefaultBoolean(MPUTargetStatusPreferenceInitializer.PREF_STATUS_WIDGET_STATE));
		assertTrue(store.getDefaultBoolean(MPUTargetStatusPreferenceInitializer.PREF_STATUS_WIDGET_UBOOT));
	}

	@Test
	public void targetServiceIsServedOnce() {
		Object service = PlatformUI.getWorkbench().getService(IMPUTargetService.class);
		assertInstanceOf(IMPUTargetService.class, service);
		// A second lookup has to return the identical object, so the workbench must hold one
		// service instance rather than make one per call.
		assertSame(service, PlatformUI.getWorkbench().getService(IMPUTargetService.class));
	}

	@Test
	public void launchConfigurationType() {
		ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.st.stm32ide.mpu.debug.config.launchConfigurationType");
		assertNotNull(type);
		// Both modes are required, so a type that lacks either one fails.
		assertTrue(type.supportsMode("run") && type.supportsMode("debug"));
	}
}
