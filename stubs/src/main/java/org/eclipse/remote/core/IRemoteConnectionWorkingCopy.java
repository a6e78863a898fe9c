/* Stand-in for Eclipse Remote: a connection being edited; save() stores it in its type. */
package org.eclipse.remote.core;

import org.eclipse.remote.core.exception.RemoteConnectionException;

public interface IRemoteConnectionWorkingCopy extends IRemoteConnection {

	void setAttribute(String key, String value);

	IRemoteConnection save() throws RemoteConnectionException;
}
