/* Stand-in for Eclipse Remote: a named connection with string attributes. */
package org.eclipse.remote.core;

public interface IRemoteConnection {

	String getName();

	/** The attribute's value, "" when unset. */
	String getAttribute(String key);

	IRemoteConnectionType getConnectionType();

	/** A working copy of this connection, to change its attributes and save them. */
	IRemoteConnectionWorkingCopy getWorkingCopy();
}
