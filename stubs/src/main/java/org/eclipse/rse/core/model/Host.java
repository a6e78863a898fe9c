/*
 * Stand-in for RSE's Host: an SSH host (the only kind here), with one connector service shared by its shell and
 * file subsystems.
 */
package org.eclipse.rse.core.model;

import org.eclipse.rse.internal.connectorservice.ssh.SshConnectorService;
import org.eclipse.rse.subsystems.files.core.servicesubsystem.FileServiceSubSystem;
import org.eclipse.rse.subsystems.shells.core.subsystems.servicesubsystem.ShellServiceSubSystem;

public class Host implements IHost {

	private final String name;
	private String hostName;
	private String userId;
	private final SshConnectorService connector = new SshConnectorService(this);
	private final ShellServiceSubSystem shellSubSystem = new ShellServiceSubSystem(this, connector);
	private final FileServiceSubSystem fileSubSystem = new FileServiceSubSystem(this, connector);

	public Host(String name, String hostName) {
		this.name = name;
		this.hostName = hostName;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getHostName() {
		return hostName;
	}

	@Override
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * Gives only the value set here, null until setDefaultUserId; RSE's Host falls back to the
	 * system type's user id from preferences when none is set locally.
	 */
	@Override
	public String getDefaultUserId() {
		return userId;
	}

	@Override
	public void setDefaultUserId(String userId) {
		this.userId = userId;
	}

	public ShellServiceSubSystem getShellSubSystem() {
		return shellSubSystem;
	}

	public FileServiceSubSystem getFileSubSystem() {
		return fileSubSystem;
	}
}
