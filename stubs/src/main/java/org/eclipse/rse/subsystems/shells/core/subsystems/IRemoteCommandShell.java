/* Stand-in for RSE: a running remote command and the output lines it has produced so far. */
package org.eclipse.rse.subsystems.shells.core.subsystems;

public interface IRemoteCommandShell {

	/** The number of output lines received so far. */
	int getSize();

	/** The output line at index, a RemoteOutput. */
	Object getOutputAt(int index);
}
