/* Stand-in for RSE's SubSystem: the connection calls of a host's subsystem, on the host's connector service. */
package org.eclipse.rse.core.subsystems;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.model.IRSECallback;
import org.eclipse.rse.internal.connectorservice.ssh.SshConnectorService;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;

public abstract class SubSystem {

	protected final IHost host;
	protected final SshConnectorService connector;

	protected SubSystem(IHost host, SshConnectorService connector) {
		this.host = host;
		this.connector = connector;
	}

	public IConnectorService getConnectorService() {
		return connector;
	}

	public boolean isConnected() {
		return connector.isConnected();
	}

	/** Connects now; there is no prompt, so forcePrompt changes nothing. */
	public void connect(IProgressMonitor monitor, boolean forcePrompt) throws Exception {
		connector.connect();
	}

	/** Connects in a job, then tells the callback with an OK or an error status. */
	public void connect(boolean forcePrompt, IRSECallback callback) throws Exception {
		new Job("Connecting to " + host.getHostName()) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				IStatus status = Status.OK_STATUS;
				try {
					connector.connect();
				} catch (SystemMessageException e) {
					status = Status.error(e.getMessage(), e);
				}
				callback.done(status, SubSystem.this);
				return status;
			}
		}.schedule();
	}

	/** Connects when not connected. */
	public void checkIsConnected(IProgressMonitor monitor) throws SystemMessageException {
		connector.connect();
	}

	/** Nothing to set up: the subsystem works on the connector's session. */
	public void initializeSubSystem(IProgressMonitor monitor) throws SystemMessageException {
	}

	public void disconnect() throws Exception {
		connector.disconnect();
	}
}
