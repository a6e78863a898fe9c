/* Stand-in for Eclipse Remote: a connection type holding its named connections. */
package org.eclipse.remote.core;

import java.util.List;

import org.eclipse.remote.core.exception.RemoteConnectionException;

public interface IRemoteConnectionType {

	String getId();

	List<IRemoteConnection> getConnections();

	/** The saved connection with this name, or null. */
	IRemoteConnection getConnection(String name);

	/** A working copy of a new connection, kept by the type once saved. */
	IRemoteConnectionWorkingCopy newConnection(String name) throws RemoteConnectionException;

	void removeConnection(IRemoteConnection connection) throws RemoteConnectionException;
}
