/* Stand-in for Eclipse Remote: a console joined to a remote connection. */
package org.eclipse.remote.console;

import org.eclipse.remote.core.IRemoteConnection;

public interface ITerminalConsole {

	IRemoteConnection getConnection();
}
