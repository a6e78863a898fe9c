/* Stand-in for RSE: a host (connection) of the system registry. */
package org.eclipse.rse.core.model;

public interface IHost {

	/** The connection's name in the registry. */
	String getName();

	/** The address it connects to. */
	String getHostName();

	void setHostName(String hostName);

	String getDefaultUserId();

	void setDefaultUserId(String userId);
}
