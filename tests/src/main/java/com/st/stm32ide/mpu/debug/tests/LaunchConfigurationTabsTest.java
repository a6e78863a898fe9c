/*
 * Tests the MPU launch tab group that the extension registry builds for TYPE, driving its widgets
 * as a user would. withTabs sets the target service address, instantiates the group, builds every
 * tab under one throwaway shell, fills a new working copy with the group's defaults plus one
 * program attribute per core, initializes the tabs from it and then runs the check. Inside a
 * check, the radios, connection and startup helpers reach into the second tab's widgets, and the
 * tests then read the tab's validity and error messages or apply it back into wc. The group, wc
 * and shell fields are set anew by each withTabs call, so the helpers only make sense while a
 * check runs.
 */
package com.st.stm32ide.mpu.debug.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.st.stm32ide.mpu.debug.IMPUDebugConstants;
import com.st.stm32ide.mpu.debug.IMPUTargetService;
import com.st.stm32ide.mpu.debug.MPUDebugPlugin;
import com.st.stm32ide.mpu.debug.console.SerialConsoleManager;
import com.st.stm32ide.mpu.debug.service.MPUTargetService;
import com.st.stm32ide.mpu.debug.ui.status.MPUTargetStatusPreferenceInitializer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.remote.core.IRemoteConnection;
import org.eclipse.remote.core.IRemoteConnectionType;
import org.eclipse.remote.core.IRemoteConnectionWorkingCopy;
import org.eclipse.remote.core.IRemoteServicesManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/** The MPU tab group as the launch configuration dialog makes it from plugin.xml, on a new configuration. */
public class LaunchConfigurationTabsTest {

	/**
	 * Launch configuration type id, used both to pick the tab group extension and to create the
	 * working copy.
	 */
	static final String TYPE = "com.st.stm32ide.mpu.debug.config.launchConfigurationType";
	/**
	 * Prefix of the gdbjtag attribute keys; tests append a name, and for every core after the
	 * first a "_i" suffix as in "initCommands_1".
	 */
	static final String K = "org.eclipse.cdt.debug.gdbjtag.core.";
	/**
	 * Program key of the first core; withTabs writes the other cores' programs under PROGRAM_1,
	 * PROGRAM_2 and so on.
	 */
	static final String PROGRAM = "org.eclipse.cdt.launch.PROGRAM_NAME";
	/**
	 * Address the target service is given before the tabs are made; the defaults and the inet text
	 * are expected to carry it.
	 */
	static final String ADDR = IMPUDebugConstants.USB_INET_ADDRESS;

	/**
	 * Set by withTabs for each check and read by the helpers; it holds the last extension whose
	 * type attribute matched.
	 */
	private ILaunchConfigurationTabGroup group;
	private ILaunchConfigurationWorkingCopy wc;
	private Shell shell;

	/** Runs check on the group's tabs, in a shell, on a new configuration with its defaults and a program a core. */
	private void withTabs(Callable<Void> check, String... programs) {
		// The status-widget preference is saved here and written back in the finally block,
		// whatever the tabs did to it.
		IPreferenceStore store = MPUDebugPlugin.getDefault().getPreferenceStore();
		boolean widget = store.getBoolean(MPUTargetStatusPreferenceInitializer.PREF_STATUS_WIDGET_STATE);
		((MPUTargetService) PlatformUI.getWorkbench().getService(IMPUTargetService.class)).setTargetAddr(ADDR);
		Ui.call(() -> {
			try {
				// Each tab group extension is scanned; one whose type equals TYPE is created from
				// its class attribute.
				for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.debug.ui.launchConfigurationTabGroups"))
					if (TYPE.equals(e.getAttribute("type")))
						group = (ILaunchConfigurationTabGroup) e.createExecutableExtension("class");
				shell = new Shell(Display.getCurrent());
				// createTabs gets a null dialog and the "debug" mode; it must run before getTabs,
				// whose tabs the loop then builds under the single shell.
				group.createTabs(null, "debug");
				for (ILaunchConfigurationTab tab : group.getTabs())
					tab.createControl(shell);
				// A null container makes an unsaved working copy named "tabs".
				wc = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(TYPE).newInstance(null, "tabs");
				// Order matters: defaults first, then the program attributes, then initializeFrom,
				// so the tabs read both the defaults and the programs.
				group.setDefaults(wc);
				// With programs "Debug/tabs.elf" and "Debug/tabs_m4.elf", index 0 writes PROGRAM
				// and index 1 writes PROGRAM_1; the two-core test then sees four radios.
				for (int i = 0; i < programs.length; i++)
					wc.setAttribute(PROGRAM + (i == 0 ? "" : "_" + i), programs[i]);
				group.initializeFrom(wc);
				return check.call();
			} finally {
				// The finally block disposes the widgets and restores the preference even when the
				// check fails.
				shell.dispose();
				group.dispose();
				store.setValue(MPUTargetStatusPreferenceInitializer.PREF_STATUS_WIDGET_STATE, widget);
			}
		});
	}

	/**
	 * Every button with the SWT.RADIO style bit in the Startup tab; the tests index them by core,
	 * with Engineering before Production within each core.
	 */
	private List<Button> radios() {
		return Ui.find(startup().getControl(), Button.class).stream().filter(b -> (b.getStyle() & SWT.RADIO) != 0).toList();
	}

	/** Core i's connection controls: serial label, port combo, Edit..., inet label, inet text, copy button. */
	private Control[] connection(int core) {
		// get(core) throws IndexOutOfBoundsException when there are fewer "Connection" groups than
		// cores; the tests use child 1 as the port combo, 2 as Edit..., 4 as the inet text and 5
		// as the copy button.
		return Ui.find(startup().getControl(), Group.class).stream().filter(g -> g.getText().equals("Connection")).toList().get(core).getChildren();
	}

	/**
	 * setSelection alone fires no event in SWT, so the Selection listeners are notified by hand,
	 * as a click would do.
	 */
	private static void select(Button radio) {
		radio.setSelection(true);
		radio.notifyListeners(SWT.Selection, null);
	}

	private ILaunchConfigurationTab startup() {
		// Index 1 is the Startup tab, by the tab names the first test asserts.
		return group.getTabs()[1];
	}

	/**
	 * The defaults of a new configuration: Production mode (serial loading off), the first serial
	 * port, ADDR, initCommands "monitor", no stop-at, GDB port 3333 and launch in the foreground.
	 */
	@Test
	public void newConfigurationShowsTheMpuControlsAndAppliesThem() {
		withTabs(() -> {
			// Needs at least one serial port present, or the array index fails.
			String port = SerialConsoleManager.getSerialPorts()[0];
			assertEquals(List.of("Debugger", "Startup", "Common"), Arrays.stream(group.getTabs()).map(ILaunchConfigurationTab::getName).toList());
			assertFalse(wc.getAttribute(K + "loadImageThruSerialDevice", true));
			assertEquals(port, wc.getAttribute(K + "serialDeviceLoader", ""));
			assertEquals(ADDR, wc.getAttribute(K + "inetAddrLoader", ""));
			assertEquals("monitor", wc.getAttribute(K + "initCommands", ""));
			assertFalse(wc.getAttribute(K + "setStopAt", true));
			assertEquals("\"${openstm32_openocd_mpu_path}/openocd\" -d1", wc.getAttribute("fr.ac6.mcu.ide.OPENOCD_NAME", ""));
			assertEquals(3333, wc.getAttribute(K + "portNumber", 0));
			assertFalse(wc.getAttribute(IDebugUIConstants.ATTR_LAUNCH_IN_BACKGROUND, true));

			List<Button> radios = radios();
			assertEquals(List.of("Engineering mode", "Production mode"), radios.stream().map(Button::getText).toList());
			assertTrue(radios.get(1).getSelection());
			Control[] connection = connection(0);
			// A combo item is either the bare port or a connection label ending in "(port)", such
			// as "tabs board (/dev/ttyACM0)".
			assertTrue(Arrays.stream(((Combo) connection[1]).getItems()).anyMatch(i -> i.equals(port) || i.endsWith("(" + port + ")")));
			assertEquals(ADDR, ((Text) connection[4]).getText());
			assertEquals("Fill with discovered inet address", connection[5].getToolTipText());
			assertTrue(startup().isValid(wc));

			// With both attributes removed, the values seen after performApply can only have come
			// from the widgets.
			wc.removeAttribute(K + "inetAddrLoader");
			wc.removeAttribute(K + "serialDeviceLoader");
			group.performApply(wc);
			assertEquals(ADDR, wc.getAttribute(K + "inetAddrLoader", ""));
			assertEquals(port, wc.getAttribute(K + "serialDeviceLoader", ""));

			// A new address from the target service: the tab asks, and takes it on Yes
			var question = Ui.answer("New address detected on plugged target: 127.0.0.3", "Yes");
			((MPUTargetService) PlatformUI.getWorkbench().getService(IMPUTargetService.class)).setTargetAddr("127.0.0.3");
			// isDone is checked right after setTargetAddr returns, so the prompt must have been
			// answered within that call.
			assertTrue(question.isDone());
			assertEquals("127.0.0.3", ((Text) connection[4]).getText());
			return null;
		}, "Debug/tabs.elf");
	}

	@Test
	public void eachCoreAppliesItsModeUnderItsSuffix() {
		withTabs(() -> {
			List<Button> radios = radios();
			assertEquals(4, radios.size());
			select(radios.get(2));
			group.performApply(wc);
			assertFalse(wc.getAttribute(K + "loadImageThruSerialDevice", true));
			assertTrue(wc.getAttribute(K + "loadImageThruSerialDevice_1", false));
			assertEquals("monitor reset \nmonitor halt", wc.getAttribute(K + "initCommands_1", ""));
			assertTrue(wc.getAttribute(K + "setStopAt_1", false));
			assertEquals(ADDR, wc.getAttribute(K + "inetAddrLoader_1", ""));
			return null;
		}, "Debug/tabs.elf", "Debug/tabs_m4.elf");
	}

	@Test
	public void badAddressOrDeviceBlocksTheLaunchAndEditFixesAGoneDevice() throws Exception {
		// A saved serial connection on a device that does not exist; the finally block removes it
		// even when an assertion fails.
		IRemoteConnectionType serial = MPUDebugPlugin.getService(IRemoteServicesManager.class).getConnectionType("org.eclipse.remote.serial.core.connectionType");
		IRemoteConnectionWorkingCopy board = serial.newConnection("tabs board");
		board.setAttribute("serial.portName", "/dev/ttyACM9");
		IRemoteConnection connection = board.save();
		String port = SerialConsoleManager.getSerialPorts()[0];
		try {
			withTabs(() -> {
				Text inet = (Text) connection(0)[4];
				Combo ports = (Combo) connection(0)[1];
				// Each pair is an inet text and the error it must give: empty, malformed and
				// unreachable.
				String[][] cases = { { "", "No answering IP address found on target!" },
						{ "abc", "Please enter a valid inet address." },
						{ "255.255.255.255", "'255.255.255.255' is not reachable, try to update it with 'dicovered ip address' icon. \nUltimately, check target boot & network set up via console." } };
				for (String[] c : cases) {
					inet.setText(c[0]);
					assertFalse(startup().isValid(wc), c[0]);
					assertEquals(c[1], startup().getErrorMessage());
				}
				// A valid address again, so the next errors can only come from the serial side.
				inet.setText(ADDR);
				wc.setAttribute(K + "serialDeviceLoader", "/dev/ttyACM9");
				wc.setAttribute(K + "connectionSelected", "tabs board");
				// initializeFrom reads wc again, so that the tab selects the "tabs board"
				// connection.
				group.initializeFrom(wc);
				assertFalse(startup().isValid(wc));
				assertEquals("The selected connection is associated with an unavailable device (/dev/ttyACM9).", startup().getErrorMessage());
				Button edit = (Button) connection(0)[2];
				assertTrue(edit.getVisible());
				// The property dialog opens modal: answer it from its own event loop.
				Display.getCurrent().timerExec(1000, () -> Arrays.stream(Display.getCurrent().getShells())
						.filter(s -> s.getText().startsWith("Properties for")).forEach(s -> {
							// The first combo of the property dialog takes a port that exists, and
							// "Apply and Close" saves the connection.
							Ui.find(s, Combo.class).get(0).setText(port);
							Ui.find(s, Button.class).stream().filter(b -> b.getText().equals("Apply and Close"))
									.forEach(b -> b.notifyListeners(SWT.Selection, null));
						}));
				// The Edit... listener opens the modal dialog and returns only once the timer,
				// firing after 1000 ms, has closed it.
				edit.notifyListeners(SWT.Selection, null);
				assertEquals(port, connection.getAttribute("serial.portName"));
				assertTrue(List.of(ports.getItems()).contains("tabs board (" + port + ")"));
				assertTrue(startup().isValid(wc));
				// A device chosen in the combo (now gone) replaces the connection.
				ports.setText("/dev/ttyACM9");
				ports.notifyListeners(SWT.Selection, null);
				assertFalse(startup().isValid(wc));
				assertEquals("The serial device '/dev/ttyACM9' is not available.", startup().getErrorMessage());
				return null;
			}, "Debug/tabs.elf");
		} finally {
			// Removes the test connection so that later tests do not see it in the port combo.
			serial.removeConnection(connection);
		}
	}
}
