/*
 * Launches MPU configurations through the launch manager and through the Debug As shortcut, and
 * checks what each run leaves behind. The Engineering-mode test saves a configuration, launches it
 * in debug mode, takes apart the command line of the first process, reads the .cfg script written
 * into the project, checks the saved GDB port and waits for OpenOCD's banner in its console, then
 * expects run mode to be refused. The shortcut test creates the shortcut from the registry,
 * launches it on a project selection and inspects the configuration it created. The helpers
 * project, ended and closeSerialConsoles are static and package-visible, and the constants come
 * from LaunchConfigurationTabsTest.
 */
package com.st.stm32ide.mpu.debug.tests;

import static com.st.stm32ide.mpu.debug.tests.LaunchConfigurationTabsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.st.stm32ide.mpu.debug.IMPUTargetService;
import com.st.stm32ide.mpu.debug.MPUDebugPlugin;
import com.st.stm32ide.mpu.debug.console.SerialConsoleManager;
import com.st.stm32ide.mpu.debug.launching.MPUGdbLaunch;
import com.st.stm32ide.mpu.debug.service.MPUTargetService;
import com.st.stm32ide.mpu.debug.ui.status.MPUTargetStatusPreferenceInitializer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.TextConsole;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MPU launches through the launch manager and the Debug As shortcut, OpenOCD run in the launch. */
public class MpuLaunchTest {

	/**
	 * CDT project attribute key, which names the workspace project of a configuration.
	 */
	static final String PROJECT = "org.eclipse.cdt.launch.PROJECT_ATTR";
	/**
	 * Read when the class loads, so the debug plugin has to be running by then.
	 */
	static final ILaunchManager MANAGER = DebugPlugin.getDefault().getLaunchManager();

	/** Debug launches switch to the Debug perspective: open it first, as a user debugging does. */
	@BeforeAll
	static void debugPerspective() {
		Ui.call(() -> PlatformUI.getWorkbench().showPerspective(IDebugUIConstants.ID_DEBUG_PERSPECTIVE,
				PlatformUI.getWorkbench().getActiveWorkbenchWindow()));
	}

	/** A project with its binary Debug/<name>.elf. */
	static IProject project(String name) throws CoreException {
		// Made only once: later calls reuse the existing workspace project, and open is called
		// again in case it was closed.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!project.exists()) {
			project.create(null);
			project.open(null);
			project.getFolder("Debug").create(true, true, null);
			// The file holds only the four ELF magic bytes, not a real binary.
			project.getFile("Debug/" + name + ".elf").create(new ByteArrayInputStream("\177ELF".getBytes()), true, null);
		}
		project.open(null);
		return project;
	}

	/** Closes the serial consoles, which hold the board's serial device. */
	static void closeSerialConsoles() {
		// The consoles found are copied into an array for removeConsoles.
		Ui.run(() -> ConsolePlugin.getDefault().getConsoleManager().removeConsoles(SerialConsoleManager.getConnectedSerialConsoles(null).toArray(new IConsole[0])));
	}

	/** Waits (up to 2 min) for a launch of the configuration, then for every one of them to end. */
	static ILaunch ended(ILaunchConfiguration config) throws InterruptedException {
		// 600 rounds of 200 ms make the two minutes; it returns only once at least one launch of
		// the configuration exists and all of them have terminated.
		for (int i = 0; i < 600; i++) {
			List<ILaunch> launches = List.of(MANAGER.getLaunches()).stream().filter(l -> config.equals(l.getLaunchConfiguration())).toList();
			if (!launches.isEmpty() && launches.stream().allMatch(ILaunch::isTerminated))
				return launches.get(0);
			Thread.sleep(200);
		}
		// fail is generic, so its result can be returned as an ILaunch.
		return fail("no ended launch of " + config.getName());
	}

	@Test
	public void engineeringDebugRunsOpenOCDInTheLaunchAndRunIsRefused() throws Exception {
		IProject project = project("engineering");
		ILaunchConfigurationWorkingCopy wc = MANAGER.getLaunchConfigurationType(TYPE).newInstance(null, "engineering");
		wc.setAttribute(PROJECT, "engineering");
		wc.setAttribute(PROGRAM, "Debug/engineering.elf");
		// true selects Engineering mode, as eachCoreAppliesItsModeUnderItsSuffix shows for the
		// second core.
		wc.setAttribute(K + "loadImageThruSerialDevice", true);
		// No such device nor address: Engineering mode checks neither.
		wc.setAttribute(K + "serialDeviceLoader", "/dev/ttyACM9");
		wc.setAttribute(K + "inetAddrLoader", "255.255.255.255");
		wc.setAttribute("fr.ac6.mcu.ide.OPENOCD_NAME", "\"${openstm32_openocd_mpu_path}/openocd\" -d1");
		// Saved, so that getLaunchConfiguration of the launches compares equal to config in ended.
		ILaunchConfiguration config = wc.doSave();

		ILaunch launch = config.launch("debug", null);
		assertInstanceOf(MPUGdbLaunch.class, launch);
		// The first process is expected to be OpenOCD.
		IProcess openocd = launch.getProcesses()[0];
		// parseArguments drops the quotes, and the variable is expected to be already resolved, so
		// cmd[0] is the path made from the resolved folder.
		String[] cmd = DebugPlugin.parseArguments(openocd.getAttribute(IProcess.ATTR_CMDLINE));
		String folder = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution("${openstm32_openocd_mpu_path}");
		assertEquals(new File(folder, "openocd").getPath(), cmd[0]);
		File scripts = new File(MPUDebugPlugin.getResourceLocation(), "openocd");
		File script = new File(project.getLocation().toFile(), "engineering.cfg");
		// -d1 comes from OPENOCD_NAME, then the two script folders, then the script generated in
		// the project and named after the configuration.
		assertEquals(List.of("-d1", "-s", scripts.getPath(), "-s", new File(scripts, "st_board").getPath(), "-f", script.getPath()),
				List.of(cmd).subList(1, cmd.length));
		String text = Files.readString(script.toPath());
		assertTrue(text.contains("source [find st_board/stm32mp15x_st_board.cfg]") && text.contains("$_CHIPNAME.cm4 configure -gdb-port 3333"), text);
		// The launch writes the GDB port 3333 back into the saved configuration.
		assertEquals(3333, config.getAttribute(K + "portNumber", 0), "port saved");
		// Waits for the launch to end before its console output is read.
		ended(config);
		String output = "";
		// Polls at most 50 times, 200 ms apart, about 10 s; an empty string stands in while the
		// console is not yet a TextConsole.
		for (int i = 0; i < 50 && !output.contains("Open On-Chip Debugger"); i++, Thread.sleep(200))
			output = DebugUITools.getConsole(openocd) instanceof TextConsole console ? console.getDocument().get() : "";
		assertTrue(output.contains("Open On-Chip Debugger"), output);

		// Run mode on an Engineering configuration throws instead of launching; ended then waits
		// until any launch it left has terminated.
		CoreException refused = assertThrows(CoreException.class, () -> config.launch("run", null));
		assertEquals("\"Run As\" not supported in Engineering Mode.", refused.getStatus().getMessage());
		ended(config);
	}

	@Test
	public void debugAsShortcutMakesTheConfigurationAndLaunchesIt() throws Exception {
		IProject project = project("shortcut");
		((MPUTargetService) PlatformUI.getWorkbench().getService(IMPUTargetService.class)).setTargetAddr(ADDR);
		ILaunchShortcut shortcut = null;
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.debug.ui.launchShortcuts"))
			if ("com.st.stm32ide.mpu.debug.launchShortcut".equals(e.getAttribute("id")))
				shortcut = (ILaunchShortcut) e.createExecutableExtension("class");
		// Copied into an effectively final local so that the lambda can use it.
		ILaunchShortcut debugAs = shortcut;
		closeSerialConsoles();

		IPreferenceStore store = MPUDebugPlugin.getDefault().getPreferenceStore();
		boolean widget = store.getBoolean(MPUTargetStatusPreferenceInitializer.PREF_STATUS_WIDGET_STATE);
		// The preference is restored right after the shortcut launch, which may change it.
		Ui.run(() -> debugAs.launch(new StructuredSelection(project), "debug"));
		Ui.run(() -> store.setValue(MPUTargetStatusPreferenceInitializer.PREF_STATUS_WIDGET_STATE, widget));
		// The shortcut names its configuration "shortcut shortcut"; orElseThrow fails the test if
		// it is missing.
		ILaunchConfiguration config = List.of(MANAGER.getLaunchConfigurations(MANAGER.getLaunchConfigurationType(TYPE))).stream()
				.filter(c -> c.getName().equals("shortcut shortcut")).findFirst().orElseThrow();
		assertEquals("Debug/shortcut.elf", config.getAttribute(PROGRAM, ""));
		// false means Production mode: the shortcut does not choose Engineering.
		assertFalse(config.getAttribute(K + "loadImageThruSerialDevice", true));
		assertEquals(ADDR, config.getAttribute(K + "inetAddrLoader", ""));
		assertEquals("OpenOCD", ended(config).getProcesses()[0].getLabel());
		closeSerialConsoles();
	}
}
