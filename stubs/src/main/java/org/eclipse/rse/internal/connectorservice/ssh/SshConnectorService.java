/*
 * Stand-in for RSE's SSH connector service, handed on to Apache MINA SSHD's client: one session per host, on
 * port 22, with password authentication. Its property set "SSH Settings" holds "timeout(sec)" (0: none).
 */
package org.eclipse.rse.internal.connectorservice.ssh;

import java.io.IOException;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.model.IPropertySet;
import org.eclipse.rse.core.model.PropertySet;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;

public class SshConnectorService implements IConnectorService {

	private static final String SETTINGS = "SSH Settings";
	private static final String TIMEOUT = "timeout(sec)";
	/** RSE would prompt for what the host does not hold; the stand-in answers the board's root/root. */
	private static final String DEFAULT_CREDENTIAL = "root";
	private static SshClient client;

	private final IHost host;
	private final PropertySet settings = new PropertySet();
	private String password;
	private ClientSession session;

	public SshConnectorService(IHost host) {
		this.host = host;
		settings.addProperty(TIMEOUT, "0");
	}

	@Override
	public void setPassword(String userId, String password, boolean propagate, boolean temporary) {
		// This stub ignores userId, propagate and temporary and keeps the password only in this
		// connector's memory, whereas RSE can also save it or pass it to the host's other
		// connector services.
		this.password = password;
	}

	@Override
	public IPropertySet getPropertySet(String name) {
		return SETTINGS.equals(name) ? settings : null;
	}

	public synchronized boolean isConnected() {
		return session != null && session.isOpen();
	}

	public synchronized void connect() throws SystemMessageException {
		if (isConnected())
			return;
		String user = host.getDefaultUserId() != null ? host.getDefaultUserId() : DEFAULT_CREDENTIAL;
		long timeout = Long.parseLong(settings.getProperty(TIMEOUT).getValue()) * 1000;
		ClientSession s = null;
		try {
			var connecting = client().connect(user, host.getHostName(), 22);
			s = (timeout > 0 ? connecting.verify(timeout) : connecting.verify()).getSession();
			s.addPasswordIdentity(password != null ? password : DEFAULT_CREDENTIAL);
			if (timeout > 0)
				s.auth().verify(timeout);
			else
				s.auth().verify();
			session = s;
		} catch (IOException e) {
			if (s != null)
				s.close(true);
			throw new SystemMessageException(String.format("Connect to %s failed: %s", host.getHostName(), e.getMessage()), e);
		}
	}

	public synchronized void disconnect() throws IOException {
		if (session != null)
			session.close();
		session = null;
	}

	/** The open session; throws when not connected. */
	public synchronized ClientSession getSession() throws SystemMessageException {
		if (!isConnected())
			throw new SystemMessageException("Not connected to " + host.getHostName(), null);
		return session;
	}

	private static synchronized SshClient client() {
		if (client == null) {
			client = SshClient.setUpDefaultClient();
			client.start();
		}
		return client;
	}
}
