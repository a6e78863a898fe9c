/* Stand-in for Eclipse Remote: the error of a connection operation. */
package org.eclipse.remote.core.exception;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RemoteConnectionException extends CoreException {
	private static final long serialVersionUID = 1L;

	public RemoteConnectionException(String message) {
		super(new Status(IStatus.ERROR, "org.eclipse.remote.core", message)); //$NON-NLS-1$
	}
}
