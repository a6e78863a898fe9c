/*
 * Opens the Target Status preference page without blocking, checks its defaults (widget off, delay
 * "2"), rejects a zero and a non-numeric delay with their messages, accepts " 7 " and then reads 7
 * back from the preference store once the dialog has closed.
 */
package com.st.stm32ide.mpu.debug.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.st.stm32ide.mpu.debug.MPUDebugPlugin;
import com.st.stm32ide.mpu.debug.ui.status.MPUTargetStatusPreferenceInitializer;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;

/** The Target Status preference page, opened from the workbench's preference dialog. */
public class PreferencePageTest {

	@Test
	public void delayIsCheckedAndKept() {
		Ui.run(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(MPUDebugPlugin.getShell(),
					"com.st.stm32ide.mpu.debug.status.pref", null, null);
			// Without this, open would block in its own event loop and the code below would never
			// run while the dialog is open.
			dialog.setBlockOnOpen(false);
			dialog.open();
			try {
				PreferencePage page = (PreferencePage) dialog.getSelectedPage();
				Button widgetState = Ui.find(page.getControl(), Button.class).get(0);
				Text delay = Ui.find(page.getControl(), Text.class).get(0);
				assertFalse(widgetState.getSelection());
				assertEquals("2", delay.getText());

				delay.setText("0");
				assertFalse(page.isValid());
				assertEquals("Delay must be in range 1s..60s", page.getErrorMessage());
				delay.setText("abc");
				assertFalse(page.isValid());
				assertEquals("Delay should not contain non-numeric caracters", page.getErrorMessage());
				// The spaces around the number are accepted, so the page trims before it parses.
				delay.setText(" 7 ");
				assertTrue(page.isValid());
				assertTrue(page.performOk());
			} finally {
				dialog.close();
			}
			// Read after close, which shows that performOk stored the value.
			assertEquals(7, MPUDebugPlugin.getDefault().getPreferenceStore()
					.getInt(MPUTargetStatusPreferenceInitializer.PREF_STATUS_WIDGET_DELAY));
		});
	}
}
