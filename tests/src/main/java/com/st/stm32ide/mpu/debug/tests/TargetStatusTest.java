/*
 * Drives the target status widget in the status line through the context menu of its label and
 * checks three things: the label's text, the centre pixel of its light, and what the target
 * service reports to listeners. Each polling test sets the delay through the preference page,
 * starts the widget from the menu, and in its finally block calls stop(), which leaves the widget
 * Stopped with a 2-second delay. The board is started, stopped and switched into its U-Boot mode
 * through SerialConsoleTest. The shared listener writes each notification as text into heard,
 * which the tests then search.
 */
package com.st.stm32ide.mpu.debug.tests;

import static com.st.stm32ide.mpu.debug.tests.SerialConsoleTest.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import com.st.stm32ide.mpu.debug.IMPUTargetService;
import com.st.stm32ide.mpu.debug.IMPUTargetServiceListener;
import com.st.stm32ide.mpu.debug.MPUDebugPlugin;
import com.st.stm32ide.mpu.debug.console.SerialConsoleManager;
import com.st.stm32ide.mpu.debug.launching.MPUGdbLaunch;
import com.st.stm32ide.mpu.debug.remote.util.RemoteUtil;
import com.st.stm32ide.mpu.debug.service.MPUTargetService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The target status widget in the status line, driven from its menu, and the target service. */
public class TargetStatusTest {

	/**
	 * The workbench's target service, cast to its implementation class; the tests both set its
	 * values and read what it holds for the connected target.
	 */
	private final MPUTargetService service = (MPUTargetService) PlatformUI.getWorkbench().getService(IMPUTargetService.class);
	/**
	 * A copy-on-write list, because notifying threads append to it while the test thread runs
	 * containsAll and contains over it.
	 */
	private final List<String> heard = new CopyOnWriteArrayList<>();
	private final IMPUTargetServiceListener listener = new IMPUTargetServiceListener() {
		public void newTargetAddr(String addr) {
			heard.add("addr " + addr);
		}

		public void newTargetSerialPort(String port) {
			heard.add("port " + port);
		}

		public void newTargetState(int state) {
			heard.add("state " + state);
		}
	};

	/** An MPU launch that the test adds and ends. */
	static class Launch extends MPUGdbLaunch {
		/**
		 * No configuration and no source locator, in "debug" mode.
		 */
		Launch() {
			super(null, "debug", null);
		}

		/**
		 * Only fires the terminate event; the caller still has to remove the launch from the
		 * launch manager.
		 */
		void end() {
			fireTerminate();
		}
	}

	/**
	 * A Run launch of another test never ends (it has no process): end the widget's "Launch on-going" as a debug
	 * launch would; close the serial console such a launch opened last.
	 */
	@BeforeEach
	public void endEarlierLaunches() {
		// This launch is never added to the manager; only its terminate event is needed.
		new Launch().end();
		MpuLaunchTest.closeSerialConsoles();
	}

	@Test
	public void widgetPollsTheBoard() throws Exception {
		// Values set elsewhere: the widget's next poll tells the service, and so its listeners, again
		service.setTargetAddr("");
		service.setTargetSerialPort("");
		service.setTargetState(0);
		// Registered after the reset, so heard holds only what the polling reports afterwards.
		service.addListener(listener);
		delay("1");
		select("&Start");
		try {
			// All three values must arrive, in any order, within the limit of 20.
			waitFor(() -> heard.containsAll(List.of("addr 127.0.0.2", "port /dev/ttyACM0", "state 14")), 20);
			assertEquals(icon("green"), light());
			waitFor(() -> text().equals("Status: idle"), 10);
			// Once the status shows, the label rotates through device, address and status, and
			// next() waits for each change.
			assertEquals(List.of("Device: /dev/ttyACM0", "Addr: 127.0.0.2", "Status: idle"),
					Arrays.asList(next(), next(), next()));

			select("&Copy Address");
			// Read on the UI thread; the SWT clipboard is disposed in finally because it holds a
			// native resource.
			assertEquals("127.0.0.2", Ui.call(() -> {
				Clipboard clipboard = new Clipboard(Display.getDefault());
				try {
					return clipboard.getContents(TextTransfer.getInstance());
				} finally {
					clipboard.dispose();
				}
			}));

			// With a 6-second delay, a label that has just changed must keep its text through a
			// 4-second sleep, so the rotation follows the delay.
			delay("6");
			next();
			String shown = text();
			Thread.sleep(4000);
			assertEquals(shown, text());
			delay("1");

			// An MPU launch owns the port until it changes or ends
			Launch launch = new Launch();
			ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
			// Adding the launch to the manager is the event the widget reacts to.
			manager.addLaunch(launch);
			try {
				waitFor(() -> text().equals("Launch on-going"), 15);
				assertEquals(icon("orange"), light());
				// The state must hold every bit of 64 | 14 while the launch owns the port;
				// isStateFlag requires all of the mask's bits, as the cases in
				// stateFlagsAndReachability show.
				assertTrue(IMPUTargetService.isStateFlag(service.getConnectedTargetState(), 64 | 14));
			} finally {
				// Ended and removed in finally, so a failed wait leaves no launch holding the port
				// for later tests.
				launch.end();
				manager.removeLaunch(launch);
			}
			waitFor(() -> text().equals("Status: idle"), 15);
		} finally {
			service.removeListener(listener);
			stop();
		}
	}

	@Test
	public void unpluggedBoard() throws Exception {
		delay("1");
		select("&Start");
		try {
			// The board counts as connected once the state is exactly 14.
			waitFor(() -> service.getConnectedTargetState() == 14, 20);
			SerialConsoleTest.openConsole();
			waitFor(() -> text().equals("Serial console in use"), 10);
			// Added only after the console is open, so that "state 0" in heard can come only from
			// the unplugged board.
			service.addListener(listener);
			SerialConsoleTest.board("stop");
			try {
				// The console monitor drops the console of the vanished port and hides the MPU console view
				waitFor(() -> SerialConsoleManager.getConnectedSerialConsoles(null).isEmpty()
						&& Ui.call(SerialConsoleTest::mpuView) == null, 10);
				waitFor(() -> text().equals("Status: offline"), 10);
				assertEquals(icon("red"), light());
				assertTrue(heard.contains("state 0"), heard::toString);
				// The watcher starts first, so it is already polling when the error dialog opens.
				CompletableFuture<String> dialog = Ui.answer("No valid TTY device detected, please plug a target and retry.", "OK");
				SerialConsoleTest.runOpenSerialConsole();
				dialog.get(60, TimeUnit.SECONDS);
			} finally {
				// Restarted in finally so later tests find a running board.
				SerialConsoleTest.board("start");
			}
			waitFor(() -> service.getConnectedTargetState() == 14, 20);
		} finally {
			service.removeListener(listener);
			stop();
		}
	}

	@Test
	public void ubootPrompt() throws Exception {
		IPreferenceStore store = MPUDebugPlugin.getDefault().getPreferenceStore();
		SerialConsoleTest.board("start", "BOARD_UBOOT");
		// With automatic reset off, the widget stays on the U-Boot prompt and reports it.
		store.setValue("widget_uboot", false);
		delay("1");
		select("&Start");
		try {
			waitFor(() -> text().equals("Status: uboot prompt"), 20);
			assertEquals(icon("orange"), light());
			// Auto reset: the widget sends "reset" and the board boots Linux
			store.setValue("widget_uboot", true);
			waitFor(() -> text().equals("Status: idle"), 30);
		} finally {
			// Restores the preference and the normal board, so later tests boot straight to Linux.
			store.setToDefault("widget_uboot");
			stop();
			SerialConsoleTest.board("start");
		}
	}

	/** A launch tab stops listening (its dialog closes) while the widget's job notifies the service. */
	@Test
	public void listenerLeavesDuringANotification() throws Exception {
		// Saved so the address can be put back in finally.
		String before = service.getConnectedTargetAddress();
		CountDownLatch notified = new CountDownLatch(1), left = new CountDownLatch(1);
		// Blocks inside newTargetAddr until the test has removed the other listener, which forces
		// the removal to happen mid-notification.
		IMPUTargetServiceListener slow = new IMPUTargetServiceListener() {
			public void newTargetAddr(String addr) {
				notified.countDown();
				assertDoesNotThrow(() -> left.await());
			}

			public void newTargetSerialPort(String port) {
			}

			public void newTargetState(int state) {
			}
		};
		service.addListener(slow);
		service.addListener(listener);
		try {
			// Runs on a pool thread, as the widget's job would, so the test thread can act while
			// the notification is still blocked.
			CompletableFuture<Void> widget = CompletableFuture.runAsync(() -> service.setTargetAddr("127.0.0.5"));
			notified.await();
			service.removeListener(listener);
			left.countDown();
			// The notification must finish within 5 seconds; an exception or a deadlock caused by
			// the removal fails the test here.
			widget.get(5, TimeUnit.SECONDS);
		} finally {
			service.removeListener(slow);
			service.setTargetAddr(before);
		}
	}

	@Test
	public void stateFlagsAndReachability() {
		// 14 is 2 | 4 | 8, so it holds both bits of 2 | 8; 14 | 0x80 holds 0x80 but lacks 0x100,
		// so the test is false; 0 holds no bits.
		assertTrue(IMPUTargetService.isStateFlag(14, 2 | 8));
		assertFalse(IMPUTargetService.isStateFlag(14 | 0x80, 0x80 | 0x100));
		assertFalse(IMPUTargetService.isStateFlag(0, 2));
		assertTrue(RemoteUtil.isReachable("127.0.0.2"));
		assertFalse(RemoteUtil.isReachable(""));
	}

	/** Stop from the menu: "Stopped", grey light, and no more polling. */
	private void stop() throws Exception {
		select("S&top");
		// Checked at once, with no wait, because the menu's selection runs synchronously on the UI
		// thread.
		assertEquals("Stopped", text());
		assertEquals(icon("gray"), light());
		new SerialConsoleTest().widgetStopped();
		// Leaves the widget with a 2-second delay.
		delay("2");
	}

	/** Sets the polling delay on the Target Status preference page. */
	private static void delay(String seconds) {
		Ui.run(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(MPUDebugPlugin.getShell(),
					"com.st.stm32ide.mpu.debug.status.pref", null, null);
			// Non-blocking, so the page can be filled in and confirmed within the same UI-thread
			// call.
			dialog.setBlockOnOpen(false);
			dialog.open();
			PreferencePage page = (PreferencePage) dialog.getSelectedPage();
			// The delay goes into the page's first text field, and performOk stores it.
			Ui.find(page.getControl(), Text.class).get(0).setText(seconds);
			assertTrue(page.performOk());
			dialog.close();
		});
	}

	/**
	 * Finds the widget by the context menu whose first item is "&Start", searching every shell.
	 */
	private static Label label() {
		return Ui.call(() -> {
			for (Shell shell : Display.getDefault().getShells())
				for (Label label : Ui.find(shell, Label.class))
					if (label.getMenu() != null && label.getMenu().getItem(0).getText().equals("&Start"))
						return label;
			// An AssertionError is an Error, so Ui.call rethrows it unchanged.
			throw new AssertionError("no target status widget");
		});
	}

	private static String text() {
		// label() calls Ui.call again; SWT's syncExec runs directly when it is already on the UI
		// thread, so this nesting does not block.
		return Ui.call(() -> label().getText());
	}

	/** Waits for the label to change and answers its new text. */
	private static String next() throws InterruptedException {
		String shown = text();
		// Fails through waitFor if the text does not change within the limit of 10.
		waitFor(() -> !text().equals(shown), 10);
		return text();
	}

	private static void select(String item) {
		Ui.run(() -> {
			for (MenuItem menuItem : label().getMenu().getItems())
				if (menuItem.getText().equals(item)) {
					// Sends the selection event straight to the item's listeners, without opening
					// the menu.
					menuItem.notifyListeners(SWT.Selection, null);
					return;
				}
			fail("no menu item " + item);
		});
	}

	private static RGB light() {
		// The light is the first Canvas beside the label, and its colour is the centre pixel of
		// its background image.
		return Ui.call(() -> center(Ui.find(label().getParent(), Canvas.class).get(0).getBackgroundImage().getImageData()));
	}

	private static RGB icon(String colour) {
		// Loads the icon at 100% zoom, so its pixels can be compared with the light's.
		return center(MPUDebugPlugin.getImageDescriptor("icons/" + colour + "-light.png").getImageData(100));
	}

	private static RGB center(ImageData data) {
		// The palette maps the pixel value to RGB for both direct and indexed images.
		return data.palette.getRGB(data.getPixel(data.width / 2, data.height / 2));
	}
}
