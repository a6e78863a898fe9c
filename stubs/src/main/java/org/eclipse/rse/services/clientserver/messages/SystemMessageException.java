/* Stand-in for RSE: the failure of a remote operation. */
package org.eclipse.rse.services.clientserver.messages;

public class SystemMessageException extends Exception {

	private static final long serialVersionUID = 1L;

	public SystemMessageException(String message, Throwable cause) {
		super(message, cause);
	}
}
