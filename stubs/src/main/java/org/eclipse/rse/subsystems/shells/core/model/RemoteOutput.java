/* Stand-in for RSE: one line of a remote command shell's output. */
package org.eclipse.rse.subsystems.shells.core.model;

public class RemoteOutput {

	private final String text;

	public RemoteOutput(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
