/* Stand-in for RSE's SSH file subsystem: remote files over SFTP (Apache MINA SSHD) on the host's session. */
package org.eclipse.rse.subsystems.files.core.servicesubsystem;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.common.SftpConstants;
import org.apache.sshd.sftp.common.SftpException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.subsystems.SubSystem;
import org.eclipse.rse.internal.connectorservice.ssh.SshConnectorService;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFile;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFileSubSystem;

public class FileServiceSubSystem extends SubSystem implements IRemoteFileSubSystem {

	public FileServiceSubSystem(IHost host, SshConnectorService connector) {
		super(host, connector);
	}

	@Override
	public IRemoteFile getRemoteFileObject(String path, IProgressMonitor monitor) throws SystemMessageException {
		try (SftpClient sftp = sftp()) {
			return lookUp(sftp, path);
		} catch (IOException e) {
			throw failure(path, e);
		}
	}

	@Override
	public IRemoteFile createFolders(IRemoteFile folder, IProgressMonitor monitor) throws SystemMessageException {
		try (SftpClient sftp = sftp()) {
			String path = "";
			for (String segment : folder.getAbsolutePath().split("/")) {
				if (segment.isEmpty())
					continue;
				path += "/" + segment;
				if (!lookUp(sftp, path).exists())
					sftp.mkdir(path);
			}
			return lookUp(sftp, folder.getAbsolutePath());
		} catch (IOException e) {
			throw failure(folder.getAbsolutePath(), e);
		}
	}

	@Override
	public boolean delete(IRemoteFile file, IProgressMonitor monitor) throws SystemMessageException {
		try (SftpClient sftp = sftp()) {
			delete(sftp, file.getAbsolutePath());
			return true;
		} catch (IOException e) {
			throw failure(file.getAbsolutePath(), e);
		}
	}

	@Override
	public void upload(String localPath, String remotePath, IProgressMonitor monitor) throws SystemMessageException {
		// This stub never reports progress to the monitor or checks it for cancellation, whereas
		// RSE's SFTP file service reports the bytes it transfers.
		try (SftpClient sftp = sftp()) {
			sftp.put(Path.of(localPath), remotePath);
		} catch (IOException e) {
			throw failure(remotePath, e);
		}
	}

	private void delete(SftpClient sftp, String path) throws IOException {
		if (sftp.lstat(path).isDirectory()) {
			List<String> names = new ArrayList<>();
			for (SftpClient.DirEntry entry : sftp.readDir(path))
				if (!entry.getFilename().equals(".") && !entry.getFilename().equals(".."))
					names.add(entry.getFilename());
			for (String name : names)
				delete(sftp, path + "/" + name);
			sftp.rmdir(path);
		} else {
			sftp.remove(path);
		}
	}

	private IRemoteFile lookUp(SftpClient sftp, String path) throws IOException {
		boolean exists = true;
		boolean directory = false;
		try {
			directory = sftp.stat(path).isDirectory();
		} catch (SftpException e) {
			if (e.getStatus() != SftpConstants.SSH_FX_NO_SUCH_FILE)
				throw e;
			exists = false;
		}
		return new RemoteFile(path, exists, directory);
	}

	/**
	 * This stub opens a new SFTP channel on the shared session for every call and closes it when
	 * the call ends, whereas RSE's SFTP file service keeps one SFTP channel open while connected.
	 */
	private SftpClient sftp() throws IOException, SystemMessageException {
		return SftpClientFactory.instance().createSftpClient(connector.getSession());
	}

	private SystemMessageException failure(String path, IOException e) {
		return new SystemMessageException(String.format("%s on %s: %s", path, host.getHostName(), e.getMessage()), e);
	}

	private class RemoteFile implements IRemoteFile {

		private final String path;
		private final boolean exists;
		private final boolean directory;

		RemoteFile(String path, boolean exists, boolean directory) {
			this.path = path;
			this.exists = exists;
			this.directory = directory;
		}

		@Override
		public String getAbsolutePath() {
			return path;
		}

		@Override
		public boolean exists() {
			return exists;
		}

		@Override
		public boolean isDirectory() {
			return directory;
		}

		@Override
		public IRemoteFileSubSystem getParentRemoteFileSubSystem() {
			return FileServiceSubSystem.this;
		}
	}
}
