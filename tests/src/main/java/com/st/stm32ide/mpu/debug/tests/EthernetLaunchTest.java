/*
 * Drives MPU launches over Ethernet, and the remote helpers they use, against a test board reached
 * by SSH on this machine. The board's file system is the directory BOARD and its remoteproc files
 * sit under RP, both taken from SerialLaunchTest. A test builds a workspace project with
 * project(), saves a launch configuration for it with configuration(), sets the board's firmware
 * and state files with board(), clears the remote copy with deleteRecursively(), then launches or
 * runs an executor and checks the files that reach the board. waitForState polls the state file,
 * because it may change only after the call returns. All tests share the workspace, the board
 * directory and the single registered RSE host.
 */
package com.st.stm32ide.mpu.debug.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.st.stm32ide.mpu.debug.console.SerialConsoleManager;
import com.st.stm32ide.mpu.debug.img.downloadscript.MPUImgDownloadScriptExecutor;
import com.st.stm32ide.mpu.debug.img.loadscript.MPUImgLoadScriptExecutor;
import com.st.stm32ide.mpu.debug.img.target.MPUImgTargetExecutor;
import com.st.stm32ide.mpu.debug.remote.cmd.RemoteCommandSsh;
import com.st.stm32ide.mpu.debug.remote.util.RemoteUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.subsystems.files.core.model.RemoteFileUtility;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFileSubSystem;
import org.junit.jupiter.api.Test;

/** Production launch over Ethernet: SSH commands and copies to the board stand-in. */
public class EthernetLaunchTest {

	static final String ADDR = System.getProperty("com.st.stm32ide.mpu.debug.usbInetAddress", "127.0.0.2");
	static final Path BOARD = SerialLaunchTest.BOARD;
	static final Path RP = SerialLaunchTest.RP;
	/**
	 * The RemoteProc script that project() puts in a project, with NAME replaced by the ELF file
	 * name. Its start branch copies the firmware into /lib/firmware, writes the name to the
	 * remoteproc firmware file and writes start to its state file; its stop branch writes stop.
	 */
	static final String FW_SCRIPT = "#!/bin/sh\n# Starts or stops NAME on the M4 core\nRP=/sys/class/remoteproc/remoteproc0\ncase $1 in\n"
			+ "start) cp lib/firmware/NAME /lib/firmware && echo -n NAME > $RP/firmware && echo start > $RP/state ;;\n"
			+ "stop) echo stop > $RP/state ;;\nesac\n";

	@Test
	public void runCopiesAndStartsTheFirmware() throws Exception {
		byte[] elf = project("netfw", true);
		ILaunchConfiguration config = configuration("netfw", ADDR);
		Path remote = BOARD.resolve("usr/local/projects/netfw");
		// The remote project folder is removed first, so the checks below can pass only on files
		// this launch copied.
		deleteRecursively(remote);
		// The board starts with another firmware marked running, so the firmware and state checks
		// below see netfw only if this launch wrote them.
		board("other.elf", "running");
		MpuLaunchTest.closeSerialConsoles();

		config.launch("run", new NullProgressMonitor());

		assertArrayEquals(elf, Files.readAllBytes(remote.resolve("lib/firmware/netfw.elf")));
		// README was made as "Firmware netfw\r\nof the M4 core", with no final newline. It has to
		// arrive with LF line ends and a newline added at the end, the result dos2unix gives in
		// hostReuseAndLineEnds.
		assertEquals("Firmware netfw\nof the M4 core\n", Files.readString(remote.resolve("README")));
		assertEquals(FW_SCRIPT.replace("NAME", "netfw.elf"), Files.readString(remote.resolve("fw_cortex_m4.sh")));
		// These two checks show that the script's start branch ran on the board: the ELF reached
		// lib/firmware and its name was written to remoteproc's firmware file.
		assertArrayEquals(elf, Files.readAllBytes(BOARD.resolve("lib/firmware/netfw.elf")));
		assertEquals("netfw.elf", Files.readString(RP.resolve("firmware")).trim());
		assertEquals("running", waitForState("running"));
		// Serial consoles are closed again, so none opened during this launch is left for the next
		// test.
		MpuLaunchTest.closeSerialConsoles();
	}

	@Test
	public void unreachableAddressStopsTheLaunch() throws Exception {
		project("netgone", true);
		// The loopback range's broadcast address: ping gets no answer (it refuses it without -b), nothing leaves the host.
		ILaunchConfiguration config = configuration("netgone", "127.255.255.255");
		deleteRecursively(BOARD.resolve("usr/local/projects/netgone"));
		MpuLaunchTest.closeSerialConsoles();
		// The answer is registered before the launch, so it is in place when the launch reports
		// the address. The error text is read through this future below, waiting at most five
		// seconds.
		CompletableFuture<String> error = Ui.answer("is not reachable", "OK");

		config.launch("run", new NullProgressMonitor());

		assertTrue(error.get(5, TimeUnit.SECONDS).contains("Configured inet address '127.255.255.255' is not reachable"));
		// No project folder reached the board, so the launch stopped before anything was copied.
		assertFalse(Files.exists(BOARD.resolve("usr/local/projects/netgone")));
	}

	@Test
	public void debugWithoutSshOnTheBoardStartsNoSession() throws Exception {
		project("netdown", false);
		ILaunchConfiguration config = configuration("netdown", ADDR);
		MpuLaunchTest.closeSerialConsoles();
		// The board answers ping, but its SSH server is gone: nothing can be copied nor started
		ProcessHandle ssh = ProcessHandle.of(Long.parseLong(SerialLaunchTest.read(BOARD.resolveSibling("board-ssh.pid")))).orElseThrow();
		ssh.destroy();
		// The test waits until the process has ended, so the launch cannot reach a server that is
		// still shutting down. The finally block calls the board's start again even when the
		// assertion fails, so the next tests find SSH running.
		ssh.onExit().get(10, TimeUnit.SECONDS);
		try {
			CoreException e = assertThrows(CoreException.class, () -> config.launch("debug", new NullProgressMonitor()));
			assertEquals("Debug launch failed", e.getMessage());
		} finally {
			SerialConsoleTest.board("start");
		}
	}

	@Test
	public void targetStatusAndStartWithoutScript() throws Exception {
		project("netbare", false);
		ILaunchConfiguration config = configuration("netbare", ADDR);
		deleteRecursively(BOARD.resolve("usr/local/projects/netbare"));
		board("", "offline");
		// The result codes of MPUImgTargetExecutor, as this test exercises them: 2 with no
		// firmware and the state offline, 4 once this project's firmware runs, 3 when asked for
		// netfw while netbare.elf runs, and 1 when the state is crashed.
		assertEquals(2, new MPUImgTargetExecutor(config).getResult());

		// No RemoteProc folder: the binary alone is copied and remoteproc starts it.
		assertEquals(0, new MPUImgDownloadScriptExecutor(config).getResult());
		assertEquals(0, new MPUImgLoadScriptExecutor(config).getResult());
		assertEquals("running", waitForState("running"));
		// The value is compared without trimming, so the load must have written the bare name with
		// no newline, as echo -n does in FW_SCRIPT.
		assertEquals("netbare.elf", Files.readString(RP.resolve("firmware")));
		assertEquals(4, new MPUImgTargetExecutor(config).getResult());
		assertEquals(3, new MPUImgTargetExecutor(configuration("netfw", ADDR)).getResult());
		// The firmware name still matches, but the crashed state alone brings the result down to
		// 1.
		board("netbare.elf", "crashed");
		assertEquals(1, new MPUImgTargetExecutor(config).getResult());
	}

	@Test
	public void remoteCommandOutputExitCodeAndLog() throws Exception {
		// The command prints one, then an empty line, then two on stderr, and exits with 3. The
		// remote shell sends stderr into the output, so all three lines are expected, in order.
		RemoteCommandSsh cmd = new RemoteCommandSsh(ADDR, "echo one; echo; echo two >&2; sh -c 'exit 3'");
		List<String> lines = new ArrayList<>();
		cmd.addOutputListener(lines::add);
		// execute returns the remote command's exit code.
		assertEquals(3, cmd.execute());
		// No prompt is taken from the echoed command line (line 0, dropped), so an empty line does not end the reading.
		assertEquals(List.of("one", "", "two"), lines);
		assertEquals(lines, Arrays.asList(cmd.getOutput()));
		List<String> log = Files.readAllLines(Path.of(System.getProperty("java.io.tmpdir"), "RemoteCommandSsh.log"));
		// The last five log lines belong to this session: a header with the address and the
		// command, the three output lines, and an end line. The regular expression strips each
		// line's leading "[...] : " prefix before the comparison.
		List<String> session = log.subList(log.size() - 5, log.size()).stream().map(l -> l.replaceFirst("^\\[.*?\\] : ", "")).toList();
		assertEquals(List.of("NEW SESSION on " + ADDR + " with command: " + cmd.command, "one", "", "two", "SESSION ENDS"), session);

		// A line starting with the exit marker ends the reading with its code; the lines after it are dropped.
		cmd = new RemoteCommandSsh(ADDR, "echo __EXIT_CODE=7; echo after");
		assertEquals(7, cmd.execute());
		// Neither the marker line nor the echo after it reaches the output, so it is empty.
		assertEquals(0, cmd.getOutput().length);
	}

	@Test
	public void hostReuseAndLineEnds() throws Exception {
		IHost host = RemoteUtil.getHost("127.0.0.9", true);
		// The two calls use different addresses but return the same host object, and the host ends
		// up with ADDR as its address. The count below confirms the registry holds a single host
		// under that name.
		assertSame(host, RemoteUtil.getHost(ADDR, false));
		assertEquals(ADDR, host.getHostName());
		assertEquals(1, Arrays.stream(RSECorePlugin.getTheSystemRegistry().getHosts())
				.filter(h -> h.getName().equals(RemoteUtil.MPU_IHOST_NAME)).count());

		// A command closes the connection it opened, and leaves open one that was open before it.
		IRemoteFileSubSystem files = RemoteFileUtility.getFileSubSystem(host);
		assertEquals(0, new RemoteCommandSsh(ADDR, "true").execute());
		// The file subsystem shares the host's one connector service with the shell subsystem the
		// command runs on, so this shows the connection the command opened has been closed.
		assertFalse(files.isConnected());
		files.connect(new NullProgressMonitor(), false);
		assertEquals(0, new RemoteCommandSsh(ADDR, "true").execute());
		assertTrue(files.isConnected());
		files.disconnect();

		// dos2unix also takes a path outside the workspace, and always ends the file with a newline.
		Path file = Files.createTempFile("dos", ".txt");
		Files.writeString(file, "a\r\n\r\nb");
		RemoteUtil.dos2unix(file.toString());
		// "a\r\n\r\nb" becomes "a\n\nb\n": each CRLF is turned into LF, and one newline is
		// appended because the text did not end with one.
		assertEquals("a\n\nb\n", Files.readString(file));
		Files.delete(file);
	}

	/** A workspace project holding Debug/<name>.elf and, when asked, RemoteProc/README and fw_cortex_m4.sh with CRLF ends. */
	static byte[] project(String name, boolean remoteProc) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// An existing project of the same name is deleted together with its contents, so each test
		// starts from freshly made files.
		if (project.exists())
			project.delete(true, true, null);
		project.create(null);
		project.open(null);
		// 100,000 random bytes make each run's ELF unique, so a copy left over from an earlier run
		// cannot pass the byte comparisons.
		byte[] elf = new byte[100_000];
		new Random().nextBytes(elf);
		IFolder debug = project.getFolder("Debug");
		debug.create(true, true, null);
		debug.getFile(name + ".elf").create(new ByteArrayInputStream(elf), true, null);
		if (remoteProc) {
			IFolder folder = project.getFolder("RemoteProc");
			folder.create(true, true, null);
			folder.getFile("README").create(crlf("Firmware " + name + "\nof the M4 core"), true, null);
			folder.getFile("fw_cortex_m4.sh").create(crlf(FW_SCRIPT.replace("NAME", name + ".elf")), true, null);
		}
		return elf;
	}

	/** The MPU configuration the Startup tab saves for core 0: production mode, load image on, the board's port and this address. */
	static ILaunchConfiguration configuration(String project, String address) throws Exception {
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.st.stm32ide.mpu.debug.config.launchConfigurationType").newInstance(null, project);
		wc.setAttribute("org.eclipse.cdt.launch.PROJECT_ATTR", project);
		wc.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "Debug/" + project + ".elf");
		wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.loadImage", true);
		wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.loadImageThruSerialDevice", false);
		// The first serial port found is used; if no port is found, indexing the empty array
		// throws here.
		wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.serialDeviceLoader", SerialConsoleManager.getSerialPorts()[0]);
		wc.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.inetAddrLoader", address);
		// doSave stores the working copy and returns the saved configuration, which is the object
		// the tests launch.
		return wc.doSave();
	}

	static ByteArrayInputStream crlf(String text) {
		// Every LF becomes CRLF, so "a\nb" turns into "a\r\nb". Text that already holds CRLF would
		// get CR CR LF, so callers pass text with LF ends only.
		return new ByteArrayInputStream(text.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8));
	}

	static void board(String firmware, String state) throws Exception {
		Files.writeString(RP.resolve("firmware"), firmware);
		// The state file is written with a newline and the firmware file without one. waitForState
		// trims what it reads, so it accepts either form.
		Files.writeString(RP.resolve("state"), state + "\n");
	}

	static String waitForState(String expected) throws Exception {
		String state = "";
		// The first read happens at once, because state starts empty. Every read is followed by a
		// 100 ms sleep, so the 50 reads span about five seconds. The last state read is returned,
		// so a failing assertEquals shows the actual state.
		for (int i = 0; i < 50 && !state.equals(expected); i++, Thread.sleep(100))
			state = Files.readString(RP.resolve("state")).trim();
		return state;
	}

	static void deleteRecursively(Path path) throws Exception {
		if (Files.exists(path))
			try (var files = Files.walk(path)) {
				// Sorting the paths in reverse puts children ahead of their parents, so files are
				// deleted before the folders that hold them. A delete that fails is ignored.
				files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
			}
	}
}
