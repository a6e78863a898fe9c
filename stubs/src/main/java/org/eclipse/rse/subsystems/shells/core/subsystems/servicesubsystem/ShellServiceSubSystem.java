/*
 * Stand-in for RSE's SSH shell subsystem: runCommand runs the command on the host's SSH session (an exec
 * channel) and returns the IRemoteCommandShell that collects its output lines. As on RSE's terminal, the
 * command's errors come in its output, in order (the remote shell sends them there: "exec 2>&1").
 */
package org.eclipse.rse.subsystems.shells.core.subsystems.servicesubsystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.client.channel.ChannelExec;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.SubSystem;
import org.eclipse.rse.internal.connectorservice.ssh.SshConnectorService;
import org.eclipse.rse.subsystems.shells.core.model.RemoteOutput;
import org.eclipse.rse.subsystems.shells.core.subsystems.IRemoteCommandShell;

public class ShellServiceSubSystem extends SubSystem {

	public ShellServiceSubSystem(IHost host, SshConnectorService connector) {
		super(host, connector);
	}

	/**
	 * Returns one IRemoteCommandShell. As in an RSE shell, whose first line is the echo of what was typed, its
	 * output starts with the command line; the command's lines follow as they arrive. The context (a working
	 * directory) and interpretOutput are not used.
	 */
	public Object[] runCommand(String command, Object context, boolean interpretOutput, IProgressMonitor monitor) throws Exception {
		checkIsConnected(monitor);
		ChannelExec channel = connector.getSession().createExecChannel("exec 2>&1; " + command);
		channel.setRedirectErrorStream(true);
		channel.open().verify();
		List<RemoteOutput> lines = new ArrayList<>();
		lines.add(new RemoteOutput(command));
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(channel.getInvertedOut(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) {
					synchronized (lines) {
						lines.add(new RemoteOutput(line));
					}
				}
			} catch (IOException e) {
				// the channel was closed: the output ends
			} finally {
				channel.close(false);
			}
		}, "RSE shell output of " + host.getHostName());
		reader.setDaemon(true);
		reader.start();
		return new Object[] { new IRemoteCommandShell() {
			@Override
			public int getSize() {
				synchronized (lines) {
					return lines.size();
				}
			}

			@Override
			public Object getOutputAt(int index) {
				synchronized (lines) {
					return lines.get(index);
				}
			}
		} };
	}
}
