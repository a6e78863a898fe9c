/* Stand-in for Eclipse Remote: the services manager (a Declarative Services component) with the serial
 * connection type; connections are kept in memory for the session. */
package org.eclipse.remote.internal.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.remote.core.IRemoteConnection;
import org.eclipse.remote.core.IRemoteConnectionType;
import org.eclipse.remote.core.IRemoteConnectionWorkingCopy;
import org.eclipse.remote.core.IRemoteServicesManager;
import org.eclipse.remote.core.exception.RemoteConnectionException;

public class RemoteServicesManager implements IRemoteServicesManager {

	private final Map<String, IRemoteConnectionType> types = Map.of(
			"org.eclipse.remote.serial.core.connectionType", //$NON-NLS-1$
			new ConnectionType("org.eclipse.remote.serial.core.connectionType")); //$NON-NLS-1$

	@Override
	public IRemoteConnectionType getConnectionType(String id) {
		return types.get(id);
	}

	private static class ConnectionType implements IRemoteConnectionType {
		private final String id;
		private final Map<String, IRemoteConnection> connections = new LinkedHashMap<>();

		ConnectionType(String id) {
			this.id = id;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public synchronized List<IRemoteConnection> getConnections() {
			return new ArrayList<>(connections.values());
		}

		@Override
		public synchronized IRemoteConnection getConnection(String name) {
			return connections.get(name);
		}

		@Override
		public synchronized IRemoteConnectionWorkingCopy newConnection(String name) throws RemoteConnectionException {
			if (connections.containsKey(name)) {
				throw new RemoteConnectionException("Connection " + name + " already exists"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return new Connection(this, name);
		}

		@Override
		public synchronized void removeConnection(IRemoteConnection connection) throws RemoteConnectionException {
			connections.remove(connection.getName(), connection);
		}

		synchronized void save(Connection connection) throws RemoteConnectionException {
			IRemoteConnection old = connections.putIfAbsent(connection.getName(), connection);
			if (old != null && old != connection) {
				throw new RemoteConnectionException("Connection " + connection.getName() + " already exists"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	private static class Connection implements IRemoteConnectionWorkingCopy {
		private final ConnectionType type;
		private final String name;
		private final Map<String, String> attributes = new ConcurrentHashMap<>();

		Connection(ConnectionType type, String name) {
			this.type = type;
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getAttribute(String key) {
			return attributes.getOrDefault(key, ""); //$NON-NLS-1$
		}

		@Override
		public IRemoteConnectionType getConnectionType() {
			return type;
		}

		@Override
		public IRemoteConnectionWorkingCopy getWorkingCopy() {
			// A call to setAttribute on what this returns changes the live, saved connection at
			// once, even before save() is called, because this stub hands back the connection
			// itself; in Eclipse Remote, getWorkingCopy gives a separate copy whose changes take
			// effect only when it is saved.
			return this;
		}

		@Override
		public void setAttribute(String key, String value) {
			if (value == null) {
				attributes.remove(key);
			} else {
				attributes.put(key, value);
			}
		}

		@Override
		public IRemoteConnection save() throws RemoteConnectionException {
			type.save(this);
			return this;
		}
	}
}
