/*
 * Launches a workspace project's firmware on a board whose filesystem lies under BOARD, and checks
 * the effects through files there: the copied ELF and the remoteproc state and firmware files.
 * Before each test the firmware is stopped by writing "stop" to the state file and waiting for
 * "offline", and a new random 120000-byte fw.elf is written, so any match on the board proves a
 * new transfer. Run and debug launches, a frozen shell, a missing device, a failing transfer and
 * the three image executors are each exercised. config builds a saved configuration for a port,
 * onBoard maps the project's remote location into BOARD, and assertRunning reads the remoteproc
 * files.
 */
package com.st.stm32ide.mpu.debug.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.st.stm32ide.mpu.debug.MPUDebugPlugin;
import com.st.stm32ide.mpu.debug.console.SerialConsoleManager;
import com.st.stm32ide.mpu.debug.img.download.MPUImgDownloadExecutor;
import com.st.stm32ide.mpu.debug.img.load.MPUImgLoadExecutor;
import com.st.stm32ide.mpu.debug.img.target.MPUImgTargetExecutor;
import com.st.stm32ide.mpu.debug.ui.status.MPUTargetStatusPreferenceInitializer;
import com.st.stm32ide.mpu.ide.properties.RemoteSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsoleConstants;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * With the board stand-in: the firmware of a workspace project sent through the board's Linux over the
 * serial console and started with remoteproc, by MPU launch configurations and by the image executors.
 */
public class SerialLaunchTest {

	static final String PORT = "/dev/ttyACM0";
	static final String SERIAL = "org.eclipse.cdt.debug.gdbjtag.core.serialDeviceLoader";
	/**
	 * BOARD_ROOT overrides the default board root.
	 */
	static final Path BOARD = Path.of(System.getenv().getOrDefault("BOARD_ROOT", "/tmp/mpu-board/root"));
	/**
	 * The remoteproc directory whose state and firmware files the tests write and read.
	 */
	static final Path RP = BOARD.resolve("sys/class/remoteproc/remoteproc0");
	/**
	 * Set once in project() and shared by every test.
	 */
	static IProject project;
	static Path elf;

	@BeforeAll
	static void project() throws CoreException {
		// The status widget polls the same serial line: it stays off here.
		Ui.run(() -> MPUDebugPlugin.getDefault().getPreferenceStore().setValue(MPUTargetStatusPreferenceInitializer.PREF_STATUS_WIDGET_STATE, false));
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("fw");
		if (!project.exists())
			project.create(null);
		project.open(null);
		// Only the path is fixed here; setUp creates the Debug folder and writes the file.
		elf = project.getLocation().toPath().resolve("Debug/fw.elf");
		// The serial console opens beside the Console view, as in the Debug perspective.
		Ui.run(() -> {
			try {
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(IConsoleConstants.ID_CONSOLE_VIEW);
			} catch (PartInitException e) {
				throw new AssertionError(e);
			}
		});
	}

	/** No serial console open, the firmware stopped, a new build of the project's firmware. */
	@BeforeEach
	void setUp() throws Exception {
		closeConsoles();
		// Writing "stop" asks the firmware to stop; the wait lasts until the state reads
		// "offline".
		Files.writeString(RP.resolve("state"), "stop");
		waitFor(() -> read(RP.resolve("state")).equals("offline"));
		// Random content makes each build differ from what any earlier test left on the board; its
		// size sets the estimated download time.
		byte[] bytes = new byte[120000];
		new Random().nextBytes(bytes);
		Files.createDirectories(elf.getParent());
		Files.write(elf, bytes);
	}

	@Test
	public void runLoadsStartsAndOpensTheConsoleThenOffersTheRunningFirmware() throws Exception {
		ILaunchConfiguration config = config(PORT);
		List<String> progress = new ArrayList<>();
		// Records every subTask name, so the download estimate can be checked afterwards.
		config.launch(ILaunchManager.RUN_MODE, new NullProgressMonitor() {
			@Override
			public void subTask(String name) {
				progress.add(name);
			}
		});
		// 120000 bytes as base64 at 115200 baud, 10 bits a byte, plus 1 s
		assertTrue(progress.stream().anyMatch(t -> t.contains("Estimated Download time is around 15 seconds")), progress::toString);
		assertArrayEquals(Files.readAllBytes(elf), Files.readAllBytes(onBoard()));
		assertRunning("fw.elf");
		waitFor(() -> !SerialConsoleManager.getConnectedSerialConsoles(PORT).isEmpty());

		// The board copy is kept and the local ELF is changed, so any reload would show in the
		// comparison below.
		byte[] loaded = Files.readAllBytes(onBoard());
		Files.write(elf, new byte[] { 1, 2, 3 });
		CompletableFuture<String> close = Ui.answer("close the active console", "Yes");
		CompletableFuture<String> reuse = Ui.answer("already running", "Yes");
		// Reusing it in Run mode ends in the delegate's error, after nothing was loaded
		CoreException e = assertThrows(CoreException.class, () -> config.launch(ILaunchManager.RUN_MODE, null));
		assertEquals("\"Run As\" not supported in Engineering Mode.", e.getMessage());
		// The reuse future's value must mention "Use running firmware..."; get waits at most 1 s.
		assertTrue(close.isDone() && reuse.get(1, TimeUnit.SECONDS).contains("Use running firmware..."));
		// The board copy is unchanged, so nothing was loaded.
		assertArrayEquals(loaded, Files.readAllBytes(onBoard()));
		assertRunning("fw.elf");
		waitFor(() -> !SerialConsoleManager.getConnectedSerialConsoles(PORT).isEmpty());
	}

	@Test
	public void debugLoadsStartsThenStartsOpenOCDAndOpensTheConsole() throws Exception {
		ILaunch launch = config(PORT).launch(ILaunchManager.DEBUG_MODE, null);
		assertArrayEquals(Files.readAllBytes(elf), Files.readAllBytes(onBoard()));
		assertRunning("fw.elf");
		assertEquals("OpenOCD", launch.getProcesses()[0].getLabel());
		waitFor(() -> !SerialConsoleManager.getConnectedSerialConsoles(PORT).isEmpty());
	}

	@Test
	public void noLinuxShellOrNoConfiguredPortAbortsTheLaunch() throws Exception {
		// The pid file lies beside the board root; the first child of that process is the shell,
		// which SIGSTOP freezes so that it cannot answer.
		ProcessHandle shell = ProcessHandle.of(Long.parseLong(read(BOARD.resolveSibling("board-console.pid"))))
				.orElseThrow().children().findFirst().orElseThrow();
		signal("STOP", shell);
		try {
			CompletableFuture<String> error = Ui.answer("seems not booted", "OK");
			// The launch returns without throwing; the error shows only in the answered message.
			config(PORT).launch(ILaunchManager.RUN_MODE, null);
			assertTrue(error.get(1, TimeUnit.SECONDS).contains("Linux on /dev/ttyACM0 seems not booted"));
			// Either no file reached the board or it differs from the fresh ELF.
			assertFalse(Files.exists(onBoard()) && Arrays.equals(Files.readAllBytes(elf), Files.readAllBytes(onBoard())));
			waitFor(() -> !SerialConsoleManager.getConnectedSerialConsoles(PORT).isEmpty());
		} finally {
			// SIGCONT in the finally block resumes the shell even when an assertion fails.
			signal("CONT", shell);
		}

		// substring(5) strips "/dev/", so the configuration is named "fw ttyACM9".
		ILaunchConfiguration gone = config("/dev/ttyACM9");
		CompletableFuture<String> question = Ui.answer("is not available anymore", "No");
		ILaunch launch = gone.launch(ILaunchManager.RUN_MODE, null);
		assertTrue(question.get(60, TimeUnit.SECONDS).contains("would you like to replace it by '/dev/ttyACM0'?"));
		// Answering "No" leaves no registered launch.
		assertFalse(Arrays.asList(DebugPlugin.getDefault().getLaunchManager().getLaunches()).contains(launch));
		// The refused replacement leaves the saved port as it was.
		assertEquals("/dev/ttyACM9", gone.getAttribute(SERIAL, ""));
	}

	@Test
	public void runWhoseTransferFailsEndsInItsError() throws Exception {
		// The project's folder cannot be made on the board: a file stands there
		project.setPersistentProperty(RemoteSettings.REMOTE_LOCATION, "/bin/sh");
		try {
			CoreException e = assertThrows(CoreException.class, () -> config(PORT).launch(ILaunchManager.RUN_MODE, null));
			assertTrue(e.getMessage().startsWith("Transfer has failed"), e.getMessage());
			// The firmware stays stopped after the failed transfer.
			assertEquals("offline", read(RP.resolve("state")));
		} finally {
			project.setPersistentProperty(RemoteSettings.REMOTE_LOCATION, null);
		}
	}

	@Test
	public void imageExecutorsTransferAndStartThroughTheirScripts() throws Exception {
		ILaunchConfiguration config = config(PORT);
		// getResult 0 is the success the executors report here.
		assertEquals(0, new MPUImgDownloadExecutor(config).getResult());
		// The download executor puts the file under lib/firmware directly below BOARD, not under
		// the project's remote location as onBoard does.
		assertArrayEquals(Files.readAllBytes(elf), Files.readAllBytes(BOARD.resolve("lib/firmware/fw.elf")));
		assertEquals(0, new MPUImgLoadExecutor(config).getResult());
		assertRunning("fw.elf");
		// The target status codes: this firmware running, another one running
		assertEquals(4, new MPUImgTargetExecutor(config).getResult());
		// An unsaved working copy naming another program; the target executor reads it as it is.
		ILaunchConfigurationWorkingCopy other = config.getWorkingCopy();
		other.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "Debug/other.elf");
		assertEquals(3, new MPUImgTargetExecutor(other).getResult());

		ILaunchConfiguration gone = config("/dev/ttyACM9");
		// With a device that is gone, both executors report 1.
		assertEquals(1, new MPUImgDownloadExecutor(gone).getResult());
		assertEquals(1, new MPUImgLoadExecutor(gone).getResult());
	}

	@AfterAll
	static void closeConsoles() {
		MpuLaunchTest.closeSerialConsoles();
	}

	/** An MPU configuration: load image on, through the Linux core, the serial device, no inet address. */
	static ILaunchConfiguration config(String port) throws CoreException {
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType("com.st.stm32ide.mpu.debug.config.launchConfigurationType")
				.newInstance(null, "fw " + port.substring(5));
		wc.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", "fw");
		wc.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "Debug/fw.elf");
		wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.loadImage", true);
		// false is Production mode; loadImage on makes the launch transfer the firmware.
		wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.loadImageThruSerialDevice", false);
		wc.setAttribute(SERIAL, port);
		return wc.doSave();
	}

	static Path onBoard() throws CoreException {
		// substring(1) drops the leading "/" of the remote location; an absolute path would make
		// resolve ignore BOARD.
		return BOARD.resolve(RemoteSettings.getRemoteLocation(project).substring(1)).resolve("lib/firmware/fw.elf");
	}

	static void assertRunning(String firmware) {
		assertEquals(firmware, read(RP.resolve("firmware")));
		assertEquals("running", read(RP.resolve("state")));
	}

	static String read(Path file) {
		try {
			// trim removes the trailing newline of sysfs-style files before they are compared.
			return Files.readString(file).trim();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void signal(String signal, ProcessHandle process) throws Exception {
		// Sends the signal with the system kill command and waits for it to exit.
		new ProcessBuilder("kill", "-" + signal, Long.toString(process.pid())).start().waitFor();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// A fixed 10-second limit, checked every 100 ms by SerialConsoleTest.waitFor.
		SerialConsoleTest.waitFor(condition, 10);
	}
}
