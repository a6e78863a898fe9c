/* Stand-in for Eclipse Remote: opens a console in the Console view joined to the serial port of a connection
 * (through gnu.io). What the port sends is shown; each line typed in the console is sent to the port. No
 * terminal emulation. Removing the console closes the port. */
package org.eclipse.remote.console;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.cdt.serial.BaudRate;
import org.eclipse.cdt.serial.ByteSize;
import org.eclipse.cdt.serial.Parity;
import org.eclipse.cdt.serial.StopBits;
import org.eclipse.remote.core.IRemoteConnection;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;

public class TerminalConsoleUtility {

	public static void openConsole(IRemoteConnection connection, String encoding) {
		SerialConsole console = new SerialConsole(connection, encoding);
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		manager.addConsoles(new IConsole[] { console });
		manager.showConsoleView(console);
		Thread opener = new Thread(console::connect, "Serial Console Opener"); //$NON-NLS-1$
		opener.setDaemon(true);
		opener.start();
	}

	private static class SerialConsole extends IOConsole implements ITerminalConsole {
		private final IRemoteConnection connection;
		private SerialPort port;
		private boolean disposed;

		SerialConsole(IRemoteConnection connection, String encoding) {
			super(connection.getName(), "org.eclipse.remote.console.TerminalConsole", null, encoding, true); //$NON-NLS-1$
			this.connection = connection;
		}

		@Override
		public IRemoteConnection getConnection() {
			return connection;
		}

		/**
		 * The attributes hold indexes into the serial settings' display strings, as the connection's
		 * creator writes them.
		 */
		void connect() {
			IOConsoleOutputStream out = newOutputStream();
			String portName = connection.getAttribute("serial.portName"); //$NON-NLS-1$
			try {
				SerialPort opened = open(portName);
				synchronized (this) {
					if (disposed) {
						opened.close();
						return;
					}
					port = opened;
				}
				opened.setSerialPortParams(
						BaudRate.fromStringIndex(Integer.parseInt(connection.getAttribute("serial.baudRate"))).getRate(), //$NON-NLS-1$
						ByteSize.fromStringIndex(Integer.parseInt(connection.getAttribute("serial.byteSize"))).getSize(), //$NON-NLS-1$
						Integer.parseInt(StopBits.getStrings()[Integer.parseInt(connection.getAttribute("serial.stopBits"))]), //$NON-NLS-1$
						Parity.fromStringIndex(Integer.parseInt(connection.getAttribute("serial.parity"))).ordinal()); //$NON-NLS-1$
				// Reads return at least every 100 ms, so that closing the port is not held by a pending read
				opened.enableReceiveTimeout(100);
				copy(opened.getInputStream(), out, "Serial Console Reader"); //$NON-NLS-1$
				copy(getInputStream(), opened.getOutputStream(), "Serial Console Writer"); //$NON-NLS-1$
			} catch (Exception e) {
				try {
					out.write(String.format("Cannot open %s: %s%n", portName, e)); //$NON-NLS-1$
				} catch (IOException e1) {
					// the console is already gone
				}
			}
		}

		/**
		 * Opens the port, waiting (5 s at most) while another user in this JVM, such as a command of the status
		 * widget, still holds it: gnu.io does not list a port this JVM holds.
		 */
		private static SerialPort open(String portName) throws Exception {
			for (int i = 0;; i++) {
				try {
					return CommPortIdentifier.getPortIdentifier(portName).open("org.eclipse.remote.console", 100); //$NON-NLS-1$
				} catch (NoSuchPortException | PortInUseException e) {
					if (i == 50)
						throw e;
					Thread.sleep(100);
				}
			}
		}

		/** Copies until either side ends: the port closed or vanished, or the console disposed. */
		private void copy(InputStream in, OutputStream out, String name) {
			Thread t = new Thread(() -> {
				byte[] buffer = new byte[1024];
				try {
					int n;
					while ((n = in.read(buffer)) >= 0) {
						if (n > 0) {
							out.write(buffer, 0, n);
							out.flush();
						}
					}
				} catch (IOException e) {
					// port or console closed
				}
			}, name);
			t.setDaemon(true);
			t.start();
		}

		@Override
		protected synchronized void dispose() {
			disposed = true;
			if (port != null) {
				port.close();
				port = null;
			}
			super.dispose();
		}
	}
}
