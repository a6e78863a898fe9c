/* Stand-in for RSE: told when an asynchronous operation (a connection) ends. */
package org.eclipse.rse.core.model;

import org.eclipse.core.runtime.IStatus;

public interface IRSECallback {

	void done(IStatus status, Object result);
}
