package com.st.stm32ide.mpu.debug.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.st.stm32ide.mpu.debug.MPUDebugPlugin;
import com.st.stm32ide.mpu.debug.console.SerialConsoleManager;
import com.st.stm32ide.mpu.debug.console.SerialConsoleManager.SerialCommandResult;
import com.st.stm32ide.mpu.debug.console.SerialConsoleManager.SerialConsoleException;

import java.lang.ProcessBuilder.Redirect;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.IDocument;
import org.eclipse.remote.console.ITerminalConsole;
import org.eclipse.remote.core.IRemoteConnection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The serial console and the serial commands, on the board stand-in's /dev/ttyACM0. */
public class SerialConsoleTest {

	/** Commands share the port with the status widget's polling: the widget is stopped. */
	@BeforeEach
	public void widgetStopped() throws Exception {
		Ui.run(() -> MPUDebugPlugin.getDefault().getPreferenceStore().setValue("widget_state", false));
		waitFor(() -> Arrays.stream(Job.getJobManager().find(null)).noneMatch(job -> job.getName().equals("Target Status Updater")), 10);
	}

	@Test
	public void consoleOnTheBoardsPort() throws Exception {
		// A command still holding the port is stopped and its port taken over by the console
		CompletableFuture<SerialCommandResult> held = CompletableFuture.supplyAsync(() -> send("sleep 2"));
		Thread.sleep(500);
		// with the Console view closed
		Ui.run(() -> {
			IViewPart view = page().findView(IConsoleConstants.ID_CONSOLE_VIEW);
			if (view != null)
				page().hideView(view);
		});
		IOConsole console = openConsole();
		assertEquals(Integer.MIN_VALUE, held.get(10, TimeUnit.SECONDS).exitCode);
		IRemoteConnection connection = ((ITerminalConsole) console).getConnection();
		assertEquals(SerialConsoleManager.CONNECTION_NAME, connection.getName());
		assertTrue(SerialConsoleManager.isInternalConnection(connection));
		assertEquals("/dev/ttyACM0", connection.getAttribute("serial.portName"));
		// Typed as in the console view: the line goes to the board's shell, its answer shows
		Ui.run(() -> {
			IDocument document = console.getDocument();
			try {
				document.replace(document.getLength(), 0, "echo $((6*7))\n");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		waitFor(() -> Ui.call(() -> console.getDocument().get()).contains("\n42"), 10);
		assertThrows(SerialConsoleException.class, () -> SerialConsoleManager.sendDefaultCommand("true", true));
		Thread.sleep(1500); // the MPU console view is pinned 1.5 s after it opens
		Ui.run(() -> page().hideView(mpuView()));
		assertEquals(List.of(), SerialConsoleManager.getConnectedSerialConsoles(null));
	}

	@Test
	public void serialCommands() throws Exception {
		SerialCommandResult result = send("echo one; echo two; false");
		assertEquals("one\r\ntwo\r\n", result.ouput);
		assertEquals(1, result.exitCode);
		assertEquals("/dev/ttyACM0", result.connection.getAttribute("serial.portName"));
		// The internal connection is kept from one call to the next
		IRemoteConnection connection = result.connection;
		assertSame(connection, send("true; echo x").connection);
		// A port still held by an earlier call is closed and opened again
		CompletableFuture<SerialCommandResult> held = CompletableFuture.supplyAsync(() -> send("sleep 1"));
		Thread.sleep(300);
		result = send("echo $((6*7))");
		assertEquals("42\r\n", result.ouput, result.toString());
		assertEquals(0, result.exitCode);
		held.exceptionally(e -> null).get(10, TimeUnit.SECONDS);
		// A command printing nothing; an end marker line coming in two reads
		assertEquals("", send("true").ouput);
		assertEquals(0, send("true").exitCode);
		assertEquals(7, send("echo;printf __END__:;sleep 1;echo 7").exitCode);
		assertThrows(IllegalArgumentException.class, () -> SerialConsoleManager.sendCommand(connection, " # ls"));
	}

	static SerialCommandResult send(String command) {
		try {
			return SerialConsoleManager.sendDefaultCommand(command, false);
		} catch (SerialConsoleException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs "Open Serial Console" as the widget's menu does, and answers the console opened on the port. */
	static IOConsole openConsole() throws Exception {
		runOpenSerialConsole();
		waitFor(() -> !SerialConsoleManager.getConnectedSerialConsoles("/dev/ttyACM0").isEmpty(), 10);
		IConsole console = SerialConsoleManager.getConnectedSerialConsoles("/dev/ttyACM0").get(0);
		waitFor(() -> Ui.call(() -> ((IOConsole) console).getDocument().get()).contains("root@mpu-board:~# "), 10);
		return (IOConsole) console;
	}

	static void runOpenSerialConsole() {
		Ui.run(() -> {
			try {
				PlatformUI.getWorkbench().getService(IHandlerService.class)
						.executeCommand("com.st.stm32ide.mpu.debug.connectconsole", null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	static IViewReference mpuView() {
		return page().findViewReference(IConsoleConstants.ID_CONSOLE_VIEW, "MPU_SERIAL_CONSOLE_VIEW");
	}

	static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean(), "not within " + seconds + " s");
	}

	/** Starts or stops ("unplugs") the board stand-in, with its SSH server, as run.sh does; env: its settings set. */
	static void board(String action, String... env) throws Exception {
		ProcessBuilder builder = new ProcessBuilder("stubs/board/board.sh", action);
		for (String name : env)
			builder.environment().put(name, "1");
		Process board = builder.redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
		assertEquals(0, board.waitFor());
	}
}
