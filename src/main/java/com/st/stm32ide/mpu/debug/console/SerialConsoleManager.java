/*
 * Manages serial terminal consoles and one-shot shell commands sent over a serial link to a target
 * board that runs a shell. Port discovery goes through getSerialPorts. It takes the CDT port list,
 * drops the ports held in a Windows-only filter set that the earlyStartup timer rebuilds, and on
 * Windows checks each remaining port against wmic. openDefaultSerialConsole and sendDefaultCommand
 * both reuse or create an internal remote connection named CONNECTION_NAME, bound to the first
 * port found. sendCommand opens the port directly through gnu.io, runs a writer thread and a
 * reader thread, and pulls out the output and exit code using an echoed marker. openSerialConsole
 * instead hands the connection to a terminal console and starts a monitor job that removes
 * consoles whose port has vanished.
 */
package com.st.stm32ide.mpu.debug.console;

import com.st.stm32ide.mpu.debug.MPUDebugPlugin;

import fr.ac6.mcu.debug.MCUDebugPlugin;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.cdt.serial.BaudRate;
import org.eclipse.cdt.serial.ByteSize;
import org.eclipse.cdt.serial.Parity;
import org.eclipse.cdt.serial.StopBits;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.remote.console.ITerminalConsole;
import org.eclipse.remote.console.TerminalConsoleUtility;
import org.eclipse.remote.core.IRemoteConnection;
import org.eclipse.remote.core.IRemoteConnectionType;
import org.eclipse.remote.core.IRemoteConnectionWorkingCopy;
import org.eclipse.remote.core.IRemoteServicesManager;
import org.eclipse.remote.core.exception.RemoteConnectionException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.handlers.HandlerUtil;

public class SerialConsoleManager implements IStartup {

	/**
	 * Delay in ms before each run of the console monitor job; stopConsoleMonitorJob waits at most
	 * five times this, 3500 ms, for a run to end.
	 */
	private static final int MONITOR_DELAY = 700;
	
	/**
	 * Secondary id that tells the MPU serial console view apart from the main console view, which
	 * shares IConsoleConstants.ID_CONSOLE_VIEW; partListener and the monitor job match on it.
	 */
	private static final String MPU_CONSOLE_VIEW_SECID = "MPU_SERIAL_CONSOLE_VIEW"; //$NON-NLS-1$

	private static final String END_MARKER = "__END__"; //$NON-NLS-1$

	/**
	 * Appended to every command that SerialWriter sends, so the shell prints a line "__END__:"
	 * followed by the command's exit status, which SerialReader then parses. For the command "ls"
	 * the sent text is "ls; echo __END__:$?".
	 */
	private static final String ECHO_END_MARKER = "; echo " + END_MARKER + ":$?"; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Name under which the internal connection is stored; createRemoteConnection replaces any
	 * connection that already holds it.
	 */
	public static final String CONNECTION_NAME = "MPU Serial"; //$NON-NLS-1$

	/**
	 * Used as both key and value of an attribute set by createRemoteConnection, so
	 * isInternalConnection can tell the internal connection apart from a user connection with the
	 * same name.
	 */
	private static final String MPU_CONNECTION_PRIVATE_KEY = "__internal_serial_connection_for_mpu"; //$NON-NLS-1$

	/**
	 * Only LF ends a sent line, while the reader expects the terminal to answer with CRLF line
	 * endings.
	 */
	private static final char LF = '\n';

	private static final String CRLF = "\r\n"; //$NON-NLS-1$

	public static final boolean DEBUG = false;

	/**
	 * Single shared monitor job, created lazily by startConsoleMonitorJob and reused afterwards.
	 */
	private static Job consoleMonitorJob;

	/**
	 * Once set, getSerialPorts skips the wmic check for the rest of the session.
	 */
	private static boolean wmicFailed = false;

	/**
	 * Path of wmic.exe, resolved on the first Windows check and cached from then on.
	 */
	private static String wmicTool = null;
	
	/**
	 * Guards filteredSerial between the startup timer that rebuilds it and filter, which reads it.
	 */
	private static ReentrantLock serialLock = new ReentrantLock();
	
	/**
	 * Returns every connection of the remote serial connection type, whatever its port and whether
	 * or not that port is plugged in.
	 */
	public static IRemoteConnection[] getSerialConnections() {
		IRemoteServicesManager remoteManager = MPUDebugPlugin.getService(IRemoteServicesManager.class);
		IRemoteConnectionType serialType = remoteManager
				.getConnectionType("org.eclipse.remote.serial.core.connectionType"); //$NON-NLS-1$
		List<IRemoteConnection> serialCon = serialType.getConnections();
		return serialCon.toArray(new IRemoteConnection[serialCon.size()]);
	}


	public static IRemoteConnection getSerialConnectionByName(String name){
		IRemoteServicesManager remoteManager = MPUDebugPlugin.getService(IRemoteServicesManager.class);
		IRemoteConnectionType serialType = remoteManager
				.getConnectionType("org.eclipse.remote.serial.core.connectionType"); //$NON-NLS-1$
		return serialType.getConnection(name);
	}

	/**
	 * Linear search returning the first serial connection whose "serial.portName" attribute equals
	 * port, or null when none does.
	 */
	public static IRemoteConnection getSerialConnectionByPort(String port){
		IRemoteServicesManager remoteManager = MPUDebugPlugin.getService(IRemoteServicesManager.class);
		IRemoteConnectionType serialType = remoteManager
				.getConnectionType("org.eclipse.remote.serial.core.connectionType"); //$NON-NLS-1$
		for(IRemoteConnection connection : serialType.getConnections()) {
			if(connection.getAttribute("serial.portName").equals(port)) { //$NON-NLS-1$
				return connection;
			}
		}
		return null;
	}

	/**
	 * A connection is valid only while its port is still listed by getSerialPorts, so the Windows
	 * filter and the wmic check apply too; each call probes the system again.
	 */
	public static boolean isValidConnection(IRemoteConnection conn) throws IOException{
		return Arrays.asList(getSerialPorts()).contains(conn.getAttribute("serial.portName")); //$NON-NLS-1$
	}


	/**
	 * True only for a connection that carries the private attribute set by createRemoteConnection.
	 */
	public static boolean isInternalConnection(IRemoteConnection conn){
		return conn.getAttribute(MPU_CONNECTION_PRIVATE_KEY).equals(MPU_CONNECTION_PRIVATE_KEY);
	}

	/**
	 * The result is the CDT port list minus the ports in filteredSerial. On Windows, unless wmic
	 * was found unusable, each remaining port is kept only if wmic lists it as a Win32_SerialPort.
	 */
	public static String[] getSerialPorts() throws IOException {
		String[] cdtList = filter(org.eclipse.cdt.serial.SerialPort.list());

		// wmicFailed is tested first, so a tool that already failed is never tried again.
		if(!wmicFailed && System.getProperty("os.name").startsWith("Windows")) { //$NON-NLS-1$ //$NON-NLS-2$
			List<String> verifiedComPorts = new ArrayList<>(Arrays.asList(cdtList));
			try {
				// Locate wmic.exe; its path is enclosed between cmd /c and "
				// characters so that spaces inside it do not break the command
				if (wmicTool == null) {
					wmicTool = "wmic.exe"; //$NON-NLS-1$
					final String systemRoot = System.getenv("SystemRoot"); //$NON-NLS-1$
					if (systemRoot != null) {
						final File f = new File(new File(systemRoot, "System32\\Wbem"), wmicTool); //$NON-NLS-1$
						if (f.exists()) {
							wmicTool = f.getAbsolutePath();
						}
					}
				}
				// Starts one cmd.exe process per port. findstr exits non-zero when the port name
				// is absent from the wmic output, and that drops the port.
				for (String comPort : cdtList) {
					Process p = Runtime.getRuntime().exec("cmd.exe /c \"" + wmicTool //$NON-NLS-1$
							+ "\" path Win32_SerialPort get DeviceID^ /value | findstr " //$NON-NLS-1$
							+ comPort);
	 
					// waitFor blocks until findstr ends. A non-zero exit covers both "port not
					// listed" and "wmic missing"; the stderr text read below tells the two apart.
					if (p.waitFor() != 0) {
						// Read the error stream to get the original cmd.exe
						// message in case of error
						BufferedReader br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
						String line;
						while ((line = br.readLine()) != null) {
							// Catch the error like 'C:\Windows\System32\Wbem\WMIC.exe' does not exists
							if (line.startsWith(String.format("'%s'", wmicTool))) {  //$NON-NLS-1$
								MPUDebugPlugin.logErrorMessage(String.format("'%s' failed to be executed, original cmd.exe error is :\n%s", wmicTool, line)); //$NON-NLS-1$
								// Once the tool is marked failed, this port and any later port
								// whose check fails are kept, because removal only happens while
								// wmicFailed is false.
								wmicFailed = true;
								break;
							}
						}
						br.close();
						if(!wmicFailed) {
							verifiedComPorts.remove(comPort);
						}
					}
				}
			} catch (InterruptedException e) {
				MPUDebugPlugin.logException(e);
			} catch (IOException e) {
				MPUDebugPlugin.logException(e);
				// If cmd.exe cannot be started at all, the check is disabled for later calls.
				if(e.getMessage().contains("CreateProcess")) { //$NON-NLS-1$
					wmicFailed = true;
				}
			}
			// An interrupted or failed check still returns the list as pruned so far, with any
			// unchecked ports left in it.
			return verifiedComPorts.toArray(new String[verifiedComPorts.size()]);
		}
		return cdtList;
	}
	
	/**
	 * Names of Windows ports whose driver service is not "usbser", rebuilt by the earlyStartup
	 * timer; a null or empty set means no filtering.
	 */
	private static HashSet<String> filteredSerial;
	/**
	 * Returns list itself when there is nothing to filter. Otherwise it returns a new array that
	 * keeps the order and drops filtered names. The lock is released on both exits.
	 */
	private static String[] filter(String[] list) {
		serialLock.lock();
		if(filteredSerial == null || filteredSerial.isEmpty()) {
			serialLock.unlock();
			return list;
		}
		List<String> ret = new ArrayList<>();
		
		for(String s : list) {
			if(!filteredSerial.contains(s)) {
				ret.add(s);
			}
		}
		serialLock.unlock();
		return ret.toArray(new String[ret.size()]);
		
	}
	

	/**
	 * Collects terminal consoles whose connection port equals serialPortname. A null name matches
	 * every terminal console, and a serial-type connection with an empty port name matches any
	 * request. Example: with consoles on COM3 and COM5, "COM3" gives one console and null gives
	 * both.
	 */
	public static List<IConsole> getConnectedSerialConsoles(String serialPortname) {
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		IConsoleManager conMan = plugin.getConsoleManager();
		List<IConsole> serialConsoles = new ArrayList<>();
		for (IConsole c : conMan.getConsoles()) {
			if (c instanceof ITerminalConsole) {
				IRemoteConnection connection = ((ITerminalConsole) c).getConnection();
				String port = connection.getAttribute("serial.portName"); //$NON-NLS-1$
				String typeId = connection.getConnectionType().getId();
				if ((port.isEmpty() && typeId.equals("org.eclipse.remote.serial.core.connectionType")) //$NON-NLS-1$
						|| port.equals(serialPortname) || serialPortname == null) {
					serialConsoles.add(c);
				}
			}
		}
		return serialConsoles;
	}

	/**
	 * obj is used only to find a shell for the "no device" dialog: an ExecutionEvent supplies its
	 * active shell, a Shell is used directly, and anything else shows no dialog.
	 */
	public static void openDefaultSerialConsole(Object obj) {
		IRemoteServicesManager remoteManager = MPUDebugPlugin.getService(IRemoteServicesManager.class);
		IRemoteConnectionType connectionType = remoteManager
				.getConnectionType("org.eclipse.remote.serial.core.connectionType"); //$NON-NLS-1$
		boolean newConnection = false;
		try {
			String[] portNames = getSerialPorts();
			IRemoteConnection connection = connectionType.getConnection(CONNECTION_NAME);
			// The named connection is dropped when it was not created here or its port is gone, so
			// a stale or user-made "MPU Serial" connection is never reused.
			if (connection != null && (!isInternalConnection(connection) || !isValidConnection(connection))) {
				connectionType.removeConnection(connection);
				connection = null;
			}
			if (connection == null || !isValidConnection(connection)) {
				// With several ports the first one listed wins. A connection already bound to that
				// port is reused, so newConnection stays false and any console already open on it
				// is only revealed.
				if (portNames.length > 0) {
					if (portNames.length > 1) {
						System.out.println("Caution, many tty device detected, choosing the 1st..."); //$NON-NLS-1$
						System.out.println(Arrays.toString(portNames));
					}
					connection = getSerialConnectionByPort(portNames[0]);
					if (connection == null) {
						connection = createRemoteConnection(connectionType, portNames[0]);
						newConnection = true;
					}
				} else {
					MPUDebugPlugin.logErrorMessage("No valid tty devices detected..."); //$NON-NLS-1$
					// The dialog is shown asynchronously on the shell's display thread, so the
					// method works when called off the UI thread.
					if (obj != null) {
						Shell shell = null;
						if (obj instanceof ExecutionEvent) {
							shell = HandlerUtil.getActiveShell((ExecutionEvent) obj);
						} else if (obj instanceof Shell) {
							shell = (Shell) obj;
						}

						final Shell fShell = shell;
						if (fShell != null) {
							fShell.getDisplay().asyncExec(new Runnable() {
								@Override
								public void run() {
									MessageDialog.openError(fShell, "TTY device not detected...", //$NON-NLS-1$
											"No valid TTY device detected, please plug a target and retry."); //$NON-NLS-1$
								}
							});
						}
					}
					return;
				}
			}

			List<IConsole> consoles = getConnectedSerialConsoles(connection.getAttribute("serial.portName")); //$NON-NLS-1$

			if (consoles.size() > 0) {
				// Only a freshly created connection replaces an existing console: the first
				// matching console is removed, and a 200 ms pause comes before the new one is
				// opened.
				if (newConnection) {
					// A new (internal) connection was created: remove the
					// current console before opening a new one
					ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[] { consoles.get(0) });
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						MPUDebugPlugin.logException(e);
					}
				} else {
					// If existing connection, reveal the console
					IViewReference ref = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
							.findViewReference(IConsoleConstants.ID_CONSOLE_VIEW, MPU_CONSOLE_VIEW_SECID);
					// The MPU view is activated only if it already exists in the active page; the
					// console is then shown through the console manager.
					if (ref != null) {
						try {
							PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(
									IConsoleConstants.ID_CONSOLE_VIEW, MPU_CONSOLE_VIEW_SECID, IWorkbenchPage.VIEW_ACTIVATE);
						} catch (PartInitException e) {
							MPUDebugPlugin.logException(e);
						}
					}
					ConsolePlugin.getDefault().getConsoleManager().showConsoleView(consoles.get(0));
					return;
				}

			}
			// Reached for a new connection, or when no console is open on the chosen port.
			openSerialConsole(connection);
		} catch (RemoteConnectionException | IOException e) {
			MPUDebugPlugin.logException(e);
		}
	}

	/**
	 * Extends Throwable, so callers must catch or declare it. connection is the one involved, or
	 * null when no device was found or when connection lookup or creation failed.
	 */
	public static class SerialConsoleException extends Throwable {
		private static final long serialVersionUID = 7515847767709352885L;
		public final IRemoteConnection connection;

		public SerialConsoleException(Throwable cause, IRemoteConnection connection) {
			super(cause);
			this.connection = connection;
		}

		public SerialConsoleException(String message, IRemoteConnection connection) {
			super(message);
			this.connection = connection;
		}
	}

	/**
	 * Picks the port the same way openDefaultSerialConsole does but never prompts. With
	 * unlessConsoleConnected true, it refuses a port already used by a terminal console. Failures
	 * from port listing or connection creation are wrapped with a null connection.
	 */
	public static SerialCommandResult sendDefaultCommand(String command, boolean unlessConsoleConnected)
			throws SerialConsoleException {
		IRemoteServicesManager remoteManager = MPUDebugPlugin.getService(IRemoteServicesManager.class);
		IRemoteConnectionType connectionType = remoteManager
				.getConnectionType("org.eclipse.remote.serial.core.connectionType"); //$NON-NLS-1$
		try {
			String[] portNames = getSerialPorts();
			IRemoteConnection connection = connectionType.getConnection(CONNECTION_NAME);
			if (connection != null && (!isInternalConnection(connection) || !isValidConnection(connection))) {
				connectionType.removeConnection(connection);
				connection = null;
			}
			// Unlike openDefaultSerialConsole, having no ports simply leaves connection null,
			// which is reported just below.
			if ((connection == null || !isValidConnection(connection)) && portNames.length > 0) {
				if (portNames.length > 1) {
					System.out.println("Caution, many tty device detected, choosing the 1st..."); //$NON-NLS-1$
					System.out.println(Arrays.toString(portNames));
				}
				connection = getSerialConnectionByPort(portNames[0]);
				if (connection == null) {
					connection = createRemoteConnection(connectionType, portNames[0]);
				}
			}
			if (connection == null) {
				throw new SerialConsoleException("No device available", connection);				 //$NON-NLS-1$
			}
			if (unlessConsoleConnected
					&& !getConnectedSerialConsoles(connection.getAttribute("serial.portName")).isEmpty()) { //$NON-NLS-1$
				throw new SerialConsoleException("A console is already opened on such device", connection);				 //$NON-NLS-1$
			}
			return sendCommand(connection, command);
		} catch (RemoteConnectionException | IOException e) {
			throw new SerialConsoleException(e, null);
		}
	}

	/**
	 * Runs on its own thread, collecting bytes until the echoed command and then the end marker
	 * line arrive, and keeps the command output and its exit status.
	 */
	private static class SerialReader implements Runnable {

		/**
		 * Static, so abort stops every reader at once, and each new reader clears it again in its
		 * constructor; openSerialConsole calls abort before taking the port.
		 */
		private static volatile boolean aborted = false;
		/**
		 * Number of over-time polls allowed within one waitForOuptut call before it gives up.
		 */
		private static final int MAX_RETRY = 10;

		public static void abort() {
			aborted = true;
		}

		private InputStream in;
		private String output = ""; //$NON-NLS-1$
		private String command;
		/**
		 * Stays Integer.MIN_VALUE when the marker line never arrives or its status is not a
		 * number.
		 */
		private int exitCode = Integer.MIN_VALUE;

		private SerialWriter writer;

		public SerialReader(InputStream in, String command, SerialWriter writer) {
			this.in = in;
			this.command = command;
			this.writer = writer;
			aborted = false;
		}

		@Override
		public void run() {

			// The first wait resends the command while no echo has been seen, so a target that
			// missed the first line still receives it.
			byte[] buffer = new byte[2048];
			int len = -1;
			boolean cmdReceived = false;
			int index;
			try {
				if (!waitForOuptut(cmdReceived)) {
					return;
				}
				// Each read is appended to output as text in the platform default charset, and
				// both searches below rerun over the whole accumulated text.
				while ((len = this.in.read(buffer)) > -1) {
					if (aborted) {
						break;
					}
					output += new String(buffer, 0, len);
					debug("output (1):" + output.replace("\n", "\\n").replace("\r", "\\r")); //$NON-NLS-1$ //$NON-NLS-2$
					// The terminal echoes the sent line first, and that echo itself contains
					// END_MARKER, so everything up to the CRLF ending the echoed "cmd; echo
					// __END__:$?\r\n" is dropped before the marker search below. For example,
					// sending "ls" strips "ls; echo __END__:$?", and keeps its CRLF so that the
					// marker line of a command printing nothing still follows a CRLF.
					if ((index = output
							.indexOf(command + ECHO_END_MARKER + CRLF)) >= 0) {
						output = output.substring(index
								+ (command + ECHO_END_MARKER).length());
						debug("output (2):" + output.replace("\n", "\\n").replace("\r", "\\r")); //$NON-NLS-1$ //$NON-NLS-2$
						cmdReceived = true;
					}
					// The marker counts only once the echo has been stripped and it starts its own
					// line. With output "\r\na\r\nb\r\n__END__:0\r\n", index points at the CRLF before
					// the marker, the exit code is 0 and the kept output is "a\r\nb\r\n".
					// A marker line with no trailing CRLF yet in this read waits for the next reads,
					// which bring the rest of it.
					if (cmdReceived && (index = output.indexOf(CRLF + END_MARKER)) >= 0 && output.indexOf(CRLF, index + 1) >= 0) {
						int index2 = output.indexOf(CRLF, index + 1);
						if (index2 >= 0) {
							try {
								// The exit status is the text between "__END__:" and the next
								// CRLF; for "\r\n__END__:127\r\n" it is 127.
								this.exitCode = Integer.parseInt(output.substring(index + (CRLF + END_MARKER + ':').length(), index2));
							} catch (NumberFormatException e) {
								MCUDebugPlugin.logException(e);
							}
						}

						// Keeps the CRLF that ends the last output line but not the marker line,
						// nor the CRLF of the echo.
						this.output = output.substring(CRLF.length(), index + CRLF.length());
						debug("output (3):" + output.replace("\n", "\\n").replace("\r", "\\r")); //$NON-NLS-1$ //$NON-NLS-2$
						break;
					}
					// A quiet period that uses up the retries ends the loop, leaving output as
					// accumulated so far and exitCode unset.
					if (!waitForOuptut(cmdReceived)) {
						break;
					}
				}
			} catch (IOException | InterruptedException e) {
				MCUDebugPlugin.logException(e);
			}
		}

		/**
		 * Polls available every 50 ms. Once more than 1000 ms have passed, every poll counts a
		 * retry and, while no echo has been seen, resends the command. Worked example: the first
		 * retry comes at 1050 ms, then one every 100 ms (the poll sleep plus the extra 50 ms). The
		 * 12th over-time poll sees retryCount 11 > MAX_RETRY and returns false after 11 resends,
		 * about 2.15 s in all.
		 */
		private boolean waitForOuptut(boolean cmdReceived) throws InterruptedException, IOException {
			int waitedTime = 0;
			int retryCount = 0;
			while (in.available() <= 0) {
				if (aborted) {
					// Abort is checked on every poll, so openSerialConsole can stop a waiting
					// reader within about 50 ms.
					return false;
				}
				Thread.sleep(50);
				waitedTime += 50;
				if (waitedTime > 1000) {
					if (retryCount > MAX_RETRY) {
						debug("ABORT"); //$NON-NLS-1$
						return false;
					}
					retryCount++;
					if (!cmdReceived) {
						debug("RESEND"); //$NON-NLS-1$
						this.writer.resendCommand();
					}
					Thread.sleep(50);
				}
			}
			return true;

		}

		public String getOuput() {
			return output;
		}

		public int getExitCode() {
			return exitCode;
		}
	}

	/**
	 * run sends the command once, and resendCommand sends it again from the reader thread, so both
	 * threads may write to the same stream.
	 */
	private static class SerialWriter implements Runnable {
		private OutputStream out;
		private String command;

		public SerialWriter(OutputStream out, String command) {
			this.out = out;
			this.command = command;
		}

		public void resendCommand() {
			sendCommand();

		}

		@Override
		public void run() {
			sendCommand();
		}

		/**
		 * Writes the command, the marker suffix and LF in the platform default encoding; IO errors
		 * are only logged and never reach the caller.
		 */
		private void sendCommand() {
			try {
				out.flush();
				out.write(command.getBytes());
				out.write(ECHO_END_MARKER.getBytes());
				out.write(LF);
				out.flush();
			} catch (IOException e) {
				MCUDebugPlugin.logException(e);
			}
		}
	}

	/**
	 * Immutable result of sendCommand; exitCode is Integer.MIN_VALUE when no status was parsed.
	 */
	public static class SerialCommandResult {
		public final String ouput;
		public final int exitCode;
		public final Throwable exception;
		public final String command;
		public final IRemoteConnection connection;

		public SerialCommandResult(IRemoteConnection connection, String command, String ouput, int exitCode,
				Throwable exception) {
			this.command = command;
			this.ouput = ouput;
			this.exitCode = exitCode;
			this.exception = exception;
			this.connection = connection;
		}
		
		@Override
		public String toString() {
			// Escapes CR and LF so the output prints on one line; a null output prints as "null".
			return String.format("command=%s ouput=%s exitCode=%d exception=%s", command,ouput==null?ouput:ouput.replace("\n", "\\n").replace("\r", "\\r"),exitCode,exception);
		}
	}
	/**
	 * Opens the port once through gnu.io, applies the connection's stored settings and closes it
	 * again, before the terminal console opens the port. Failures are only logged.
	 */
	public static void initConsoleSettings(IRemoteConnection connection){
		String portName = connection.getAttribute("serial.portName"); //$NON-NLS-1$
		String baudRate = connection.getAttribute("serial.baudRate"); //$NON-NLS-1$
		String byteSize = connection.getAttribute("serial.byteSize"); //$NON-NLS-1$
		String stopBits = connection.getAttribute("serial.stopBits"); //$NON-NLS-1$
		String parity = connection.getAttribute("serial.parity"); //$NON-NLS-1$

		SerialPort serialPort = null;
		try {
			releaseSavedPort(portName);
			CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
			// A port still owned under this class's name is released through serialPortSave, the
			// last port this class opened.
			if (portIdentifier.isCurrentlyOwned()) {
				String Owner = portIdentifier.getCurrentOwner();
				if (Owner.contains("SerialConsoleManager")) {
					serialPortSave.close();
				}
			}
			serialPort = portIdentifier.open("SerialConsoleManager", 500); //$NON-NLS-1$
			serialPortSave = serialPort;
			// The stored attributes are indexes into the CDT enums, not raw values: baud rate,
			// byte size and parity are mapped through fromStringIndex, and stop bits through the
			// string table parsed as a number.
			serialPort.setSerialPortParams(
					BaudRate.fromStringIndex(Integer.parseInt(baudRate)).getRate(),
					ByteSize.fromStringIndex(Integer.parseInt(byteSize)).getSize(),
					Integer.parseInt(StopBits.getStrings()[Integer.parseInt(stopBits)]),
					Parity.fromStringIndex(Integer.parseInt(parity)).ordinal());
		} 
		catch (NoSuchPortException | PortInUseException  | NumberFormatException | UnsupportedCommOperationException e) {
			MPUDebugPlugin.logException(e);
		} finally {
			if (serialPort != null) {
				serialPort.close();
			}
		}
	}

	/**
	 * Last port opened by initConsoleSettings or sendCommand; releaseSavedPort and the owner
	 * checks close it before the port is opened again.
	 */
	private static SerialPort serialPortSave = null;

	/**
	 * gnu.io (nrjavaserial) no longer finds a port this JVM holds: an earlier call's port is closed first.
	 */
	private static void releaseSavedPort(String portName) {
		if (serialPortSave != null && serialPortSave.getName().equals(portName)) {
			serialPortSave.close();
		}
	}
	/**
	 * Blocks until both threads end, with the reader's retry limit bounding the wait. A command
	 * starting with '#' is refused because the shell would read the appended echo as part of the
	 * comment, so the marker would never be printed.
	 */
	public static SerialCommandResult sendCommand(IRemoteConnection connection, String command)
			throws SerialConsoleException {
		if (command.trim().startsWith("#")) { //$NON-NLS-1$
			throw new IllegalArgumentException("Command must not to start with a comment char '#'"); //$NON-NLS-1$
		}
		String portName = connection.getAttribute("serial.portName"); //$NON-NLS-1$
		String baudRate = connection.getAttribute("serial.baudRate"); //$NON-NLS-1$
		String byteSize = connection.getAttribute("serial.byteSize"); //$NON-NLS-1$
		String stopBits = connection.getAttribute("serial.stopBits"); //$NON-NLS-1$
		String parity = connection.getAttribute("serial.parity"); //$NON-NLS-1$
		Exception exception = null;

		SerialPort serialPort = null;
		try {
			releaseSavedPort(portName);
			CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
			if (portIdentifier.isCurrentlyOwned()) {
				String Owner = portIdentifier.getCurrentOwner();
				if (Owner.contains("SerialConsoleManager")) {
					serialPortSave.close();
				}
			}
			// open raises PortInUseException if the port cannot be obtained within 500 ms.
			serialPort = portIdentifier.open(SerialConsoleManager.class.getName(), 500);
			serialPortSave = serialPort;
			serialPort.setSerialPortParams(
					BaudRate.fromStringIndex(Integer.parseInt(baudRate)).getRate(),
					ByteSize.fromStringIndex(Integer.parseInt(byteSize)).getSize(),
					Integer.parseInt(StopBits.getStrings()[Integer.parseInt(stopBits)]),
					Parity.fromStringIndex(Integer.parseInt(parity)).ordinal());

			OutputStream out = serialPort.getOutputStream();
			InputStream in = serialPort.getInputStream();

			SerialWriter writer = new SerialWriter(out, command);
			// The reader holds the writer so it can resend the command while waiting for the echo.
			SerialReader read = new SerialReader(in, command, writer);
			Thread readerThread = new Thread(read, "Serial Reader Thread"); //$NON-NLS-1$
			// The reader starts first, so it is already polling when the writer's bytes produce a
			// reply.
			readerThread.start();
			Thread writerThread = new Thread(writer, "Serial Writer Thread"); //$NON-NLS-1$
			writerThread.start();
			readerThread.join();
			writerThread.join();
			serialPort.close();

			// Output and exit code are read only after both joins, so the reader's fields are
			// final at this point.
			return new SerialCommandResult(connection, command,read.getOuput(), read.getExitCode(), exception);
		} 
		catch (NoSuchPortException | PortInUseException  | UnsupportedCommOperationException | IOException | InterruptedException e) {
			// Every failure carries the connection, so the caller knows which device failed.
			throw new SerialConsoleException(e, connection);
		} finally {
			if (serialPort != null) {
				serialPort.close();
			}
		}
	}

	/**
	 * Order matters here: readers left by sendCommand are aborted and the monitor is stopped
	 * before the port is configured and handed to the terminal console, and the monitor is
	 * restarted only at the end.
	 */
	public static void openSerialConsole(IRemoteConnection connection) throws java.io.IOException {
		SerialReader.abort();
		stopConsoleMonitorJob();
		initConsoleSettings(connection);

		boolean shouldUnpin = false;

		// Pin the main console while the MPU serial console view is shown
		IViewPart mainConsole = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findView(IConsoleConstants.ID_CONSOLE_VIEW);
		// shouldUnpin records that the pin was set here, so only that pin is undone later.
		if (mainConsole != null && !((IConsoleView)mainConsole).isPinned()) {
			((IConsoleView)mainConsole).setPinned(true);
			shouldUnpin = true;
		}
		IViewPart mpuConsole = null;
		try {
			// Remove the serial consoles when the MPU console view is closed
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().addPartListener(partListener);
			mpuConsole = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(IConsoleConstants.ID_CONSOLE_VIEW, MPU_CONSOLE_VIEW_SECID,
					IWorkbenchPage.VIEW_ACTIVATE);
		} catch (PartInitException e) {
			MPUDebugPlugin.logException(e);
		}

		TerminalConsoleUtility.openConsole(connection, Charset.defaultCharset().name());
		// On Linux, send a delayed carriage return to the serial port
		if (Platform.getOS().contains(Platform.OS_LINUX)) {
			// Runs 500 ms later as a system job. sh writes a CR to the device file and the process
			// gets up to 5 seconds; failures are only logged.
			Job j = new Job("Delayed Carriage Return for Serial Console") { //$NON-NLS-1$
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					// The port name is passed as a positional argument, not parsed by the shell
					String[] cmd = { "/bin/sh", "-c",  //$NON-NLS-1$ //$NON-NLS-2$
							"printf '\r' > \"$1\"", "sh", //$NON-NLS-1$ //$NON-NLS-2$
							String.valueOf(connection.getAttribute("serial.portName")) }; //$NON-NLS-1$
					try {
						Process p = Runtime.getRuntime().exec(cmd);
						p.waitFor(5, TimeUnit.SECONDS);
					} catch (InterruptedException | IOException e) {
						MPUDebugPlugin.logException(e);
						return Status.CANCEL_STATUS;
					}
					return Status.OK_STATUS;
				}
			};
			j.setSystem(true);
			j.schedule(500);
		}

		final boolean fShouldUnpin = shouldUnpin;
		final IViewPart fMpuConsole = mpuConsole;
		// On the UI thread, as the views want it
		PlatformUI.getWorkbench().getDisplay().timerExec(1500, new Runnable() {
			@Override
			public void run() { // Restore the main console pin state and
								// pin the MPU console
				if (fShouldUnpin) {
					((IConsoleView)mainConsole).setPinned(false);
				}
				if (fMpuConsole != null)
					((IConsoleView)fMpuConsole).setPinned(true);
			}
		});

		startConsoleMonitorJob();
	}

	/**
	 * Reuses the single job and schedules it only when it is neither waiting nor running. Each run
	 * reschedules itself after MONITOR_DELAY ms while the display is alive and the job is not cancelled.
	 */
	private static void startConsoleMonitorJob() {
		if (consoleMonitorJob != null) {
			if (consoleMonitorJob.getState() == Job.NONE) {
				consoleMonitorJob.schedule(MONITOR_DELAY);
			}
			return;
		}
		consoleMonitorJob = new Job("Serial Console Monitor") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// The job stops rescheduling itself once the workbench display is gone.
				Display display = PlatformUI.getWorkbench().getDisplay();
				if (display == null || display.isDisposed()) {
					return Status.OK_STATUS;
				}
				try {
					List<String> availablePorts = Arrays.asList(getSerialPorts());
					// Each terminal console whose port is no longer listed is removed; this runs
					// the full port discovery, wmic included, every 700 ms.
					for (IConsole c : getConnectedSerialConsoles(null)) {
						if (!availablePorts.contains(((ITerminalConsole) c).getConnection().getAttribute("serial.portName"))) { //$NON-NLS-1$
							ConsolePlugin.getDefault().getConsoleManager().removeConsoles(new IConsole[] { c });
						}
					}
					// With no terminal console left, the MPU view is hidden synchronously on the
					// UI thread; a missing active window or view is skipped.
					if (getConnectedSerialConsoles(null).isEmpty()) {
						if (!display.isDisposed()) {
							display.syncExec(new Runnable() {
								@Override
								public void run() {
									IWorkbenchWindow activeWW = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
									if (activeWW != null) {
										IWorkbenchPage p = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
										IViewReference mpuConsole = p.findViewReference(IConsoleConstants.ID_CONSOLE_VIEW, MPU_CONSOLE_VIEW_SECID);
										if (mpuConsole != null) {
											p.hideView(mpuConsole);
										}
									}
								}
							});
						}
					}
				} catch (IOException e) {
					MPUDebugPlugin.logException(e);
				}

				// A cancel from stopConsoleMonitorJob ends the cycle, and the job's state then
				// returns to NONE so startConsoleMonitorJob can schedule the same job again.
				if (!display.isDisposed() && !monitor.isCanceled()) {
					this.schedule(MONITOR_DELAY);
				}
				return Status.OK_STATUS;
			}
		};
		consoleMonitorJob.setSystem(true);
		consoleMonitorJob.schedule(MONITOR_DELAY);
	}

	/**
	 * Cancels the job and waits at most 3500 ms for a run in progress to finish; a job that is
	 * neither waiting nor running is left alone.
	 */
	private static void stopConsoleMonitorJob() {
		if (consoleMonitorJob != null && consoleMonitorJob.getState() != Job.NONE) {
			consoleMonitorJob.cancel();
			try {
				consoleMonitorJob.join(MONITOR_DELAY * 5, new NullProgressMonitor());
			} catch (InterruptedException e) {
				MPUDebugPlugin.logException(e);
			}
		}
	}

	/**
	 * Builds a fresh connection set to 115200 baud, 8 data bits, no parity and 1 stop bit, stores
	 * these as CDT enum indexes and saves it. Callers use the returned working copy as the
	 * connection.
	 */
	public static IRemoteConnectionWorkingCopy createRemoteConnection(IRemoteConnectionType connectionType,
			String portName) throws RemoteConnectionException {
		IRemoteConnection intConn = getSerialConnectionByName(CONNECTION_NAME);
		if (intConn != null) {
			// A previous connection exists with this name just recreate
			connectionType.removeConnection(intConn);
		}
		IRemoteConnectionWorkingCopy newRemoteConn = connectionType.newConnection(CONNECTION_NAME);
		newRemoteConn.setAttribute("serial.portName", portName); //$NON-NLS-1$
		newRemoteConn.setAttribute("serial.baudRate", Integer.toString(BaudRate.getStringIndex(BaudRate.B115200))); //$NON-NLS-1$
		newRemoteConn.setAttribute("serial.byteSize", //$NON-NLS-1$
				Integer.toString(ByteSize.getStringIndex(ByteSize.B8)));
		newRemoteConn.setAttribute("serial.parity", //$NON-NLS-1$
				Integer.toString(Parity.getStringIndex(Parity.None)));
		newRemoteConn.setAttribute("serial.stopBits", Integer.toString(StopBits.getStringIndex(StopBits.S1))); //$NON-NLS-1$
		// This private marker lets isInternalConnection accept the connection later.
		newRemoteConn.setAttribute(MPU_CONNECTION_PRIVATE_KEY, MPU_CONNECTION_PRIVATE_KEY);
		newRemoteConn.save();
		return newRemoteConn;
	}

	/**
	 * Opens a console for the serial device chosen in a launch configuration. The port must be
	 * listed by getSerialPorts; the connection is looked up by the configured name, then by port,
	 * and as a last resort created as the internal one.
	 */
	public static void openSerialConsole(ILaunchConfiguration config) {
		IRemoteServicesManager remoteManager = MPUDebugPlugin.getService(IRemoteServicesManager.class);
		IRemoteConnectionType connectionType = remoteManager
				.getConnectionType("org.eclipse.remote.serial.core.connectionType"); //$NON-NLS-1$
		try {
			String serialPort = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.serialDeviceLoader", ""); //$NON-NLS-1$ //$NON-NLS-2$
			String connectionName = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.connectionSelected", ""); //$NON-NLS-1$ //$NON-NLS-2$
			// getAttribute returns the given default "" when the key is unset, so an unset port
			// fails the empty check and is logged.
			if (serialPort == null || serialPort.isEmpty() || !Arrays.asList(getSerialPorts()).contains(serialPort)) {
				logError(String.format("The configured serial port '%s' is invalid, cannot opening the console", //$NON-NLS-1$
						serialPort));
				return;
			}
			 
			IRemoteConnection connection = null;
			if(connectionName != null) {
				 connection = getSerialConnectionByName(connectionName);
			}
			if(connection == null) {
				connection = getSerialConnectionByPort(serialPort);
			}
			if (connection == null) {
				connection = createRemoteConnection(connectionType, serialPort);
			}
			openSerialConsole(connection);
		} catch (CoreException | IOException e) {
			MPUDebugPlugin.logException(e);
		}
	}

	/**
	 * Prefixes each message with the class's simple name.
	 */
	private static void logError(String message) {
		MPUDebugPlugin.logErrorMessage(String.format("%s: %s", SerialConsoleManager.class.getSimpleName(),  //$NON-NLS-1$
				message));
	}

	/**
	 * Prints to stdout only when DEBUG is true, and as declared it is false.
	 */
	private static void debug(String message) {
		if (DEBUG) {
			System.out.println(String.format("%s: %s", SerialConsoleManager.class.getSimpleName(), message)); //$NON-NLS-1$
		}
	}

	/**
	 * Page listener added by openSerialConsole; only partClosed does anything.
	 */
	private static IPartListener2 partListener = new IPartListener2() {

		@Override
		public void partActivated(IWorkbenchPartReference partRef) {
		}
		@Override
		public void partBroughtToTop(IWorkbenchPartReference partRef) {
		}
		@Override
		public void partDeactivated(IWorkbenchPartReference partRef) {
		}
		@Override
		public void partOpened(IWorkbenchPartReference partRef) {
		}
		@Override
		public void partHidden(IWorkbenchPartReference partRef) {
		}
		@Override
		public void partVisible(IWorkbenchPartReference partRef) {
		}
		@Override
		public void partInputChanged(IWorkbenchPartReference partRef) {
		}
		@Override
		public void partClosed(IWorkbenchPartReference partRef) {
			if(partRef instanceof IViewReference) {
				String primId = partRef.getId();
				String secId = ((IViewReference)partRef).getSecondaryId();
				// Closing the MPU console view removes every terminal console, since
				// getConnectedSerialConsoles(null) matches them all.
				if(primId.equals(IConsoleConstants.ID_CONSOLE_VIEW) && secId != null && secId.equals(MPU_CONSOLE_VIEW_SECID)) {
					ConsolePlugin plugin = ConsolePlugin.getDefault();
					IConsoleManager conMan = plugin.getConsoleManager();
					List<IConsole> list = getConnectedSerialConsoles(null);
					conMan.removeConsoles(list.toArray(new IConsole[list.size()]));
				}
			}
		}
	};

	@Override
	public void earlyStartup() {
		// Windows only: starts a daemon timer that keeps filteredSerial up to date, with a
		// shutdown hook that cancels both the task and the timer.
		if(!System.getProperty("os.name").startsWith("Windows")) //$NON-NLS-1$ //$NON-NLS-2$
			return;
		
		Timer t = new Timer("Serial Ports Filter", true); //$NON-NLS-1$
		TimerTask scannerTask = new TimerTask() {
			// The CDT port list seen at the last successful scan; starting as null, it makes the
			// first run always scan.
			String[] prevList;
			private static final String USBSER = "usbser"; //$NON-NLS-1$
			private static final String SERIAL_UTILS = "serial-utils"; //$NON-NLS-1$
			private static final String LISTCOMPORTS = "listComPorts.vbs"; //$NON-NLS-1$
			@Override
			public void run() {
				try {
					long begin = System.currentTimeMillis();
					MPUDebugPlugin.debugPrint("Task started"); //$NON-NLS-1$
					String[] curList = org.eclipse.cdt.serial.SerialPort.list();
					if (!Arrays.equals(prevList, curList)) {
						File vbs = new File(new File(MPUDebugPlugin.getResourceLocation(), SERIAL_UTILS), LISTCOMPORTS);
						// The helper script is looked up in the plugin's resource folder. If it is
						// missing, filteredSerial keeps its old value, null at first, so nothing
						// is filtered.
						if (vbs.isFile()) {
							// The lock is held while the set is replaced and filled, so filter
							// never sees a half-built set.
							serialLock.lock();
							try {
								Process p = Runtime.getRuntime().exec(String.format("cscript.exe //nologo \"%s\"", vbs.getAbsolutePath())); //$NON-NLS-1$
								if (p.waitFor() == 0) {
									filteredSerial = new HashSet<>();
									BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
									String line;
									while ((line = br.readLine()) != null) {
										System.out.println(line);
										// Each script line is split on ';', with field 0 as the
										// port name and field 3 as its driver service.
										// "COM3;a;b;usbser" leaves COM3 visible, while
										// "COM1;a;b;serial" hides COM1. Lines with fewer than four
										// fields are ignored.
										String [] elems = line.split(";"); //$NON-NLS-1$
										if(elems.length >= 4) {
											String pName = elems[0].trim();
											String pService = elems[3].trim();
											if(!pService.equals(USBSER)) {
												filteredSerial.add(pName);
											}
										}
									}
									MPUDebugPlugin.debugPrint("Filtered : " + filteredSerial); //$NON-NLS-1$
									// prevList advances only after a zero exit, so a failed script
									// run is retried on the next tick.
									prevList = curList;
								}
							} finally {
								serialLock.unlock();
							}
						}
					} else {
						MPUDebugPlugin.debugPrint("No changes"); //$NON-NLS-1$
					}
					long n = System.currentTimeMillis();
					MPUDebugPlugin.debugPrint(String.format("Task ended (%dms)",(n-begin))); //$NON-NLS-1$
				} catch (Exception e) {
					MPUDebugPlugin.logException(e);
				}
			}
		};
		// First run happens at once, then every 10 seconds.
		t.scheduleAtFixedRate(scannerTask, 0, 10000);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				scannerTask.cancel();
				t.cancel();
			}
		});
	}
}
