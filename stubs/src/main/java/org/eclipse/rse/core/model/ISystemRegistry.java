/* Stand-in for RSE: the registry of hosts (connections). */
package org.eclipse.rse.core.model;

import org.eclipse.rse.core.IRSESystemType;

public interface ISystemRegistry {

	IHost[] getHosts();

	/** Makes and registers a host named hostName that connects to hostAddress. */
	IHost createHost(IRSESystemType systemType, String hostName, String hostAddress, String description) throws Exception;
}
