/* Stand-in for Eclipse Remote: the remote services manager, served as an OSGi service. */
package org.eclipse.remote.core;

public interface IRemoteServicesManager {

	/** The connection type with this id, or null when no such type is known. */
	IRemoteConnectionType getConnectionType(String id);
}
