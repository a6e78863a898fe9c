/* Stand-in for RSE: the file subsystem of a host (its connection, remote files, folders and uploads). */
package org.eclipse.rse.subsystems.files.core.subsystems;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.rse.core.model.IRSECallback;
import org.eclipse.rse.core.subsystems.IConnectorService;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;

public interface IRemoteFileSubSystem {

	IConnectorService getConnectorService();

	boolean isConnected();

	void connect(IProgressMonitor monitor, boolean forcePrompt) throws Exception;

	void connect(boolean forcePrompt, IRSECallback callback) throws Exception;

	void disconnect() throws Exception;

	/** The remote file at that absolute path; it need not exist. */
	IRemoteFile getRemoteFileObject(String path, IProgressMonitor monitor) throws SystemMessageException;

	/** Creates the folder and its missing parents; returns it. */
	IRemoteFile createFolders(IRemoteFile folder, IProgressMonitor monitor) throws SystemMessageException;

	/** Deletes the file, or the folder with all it holds. */
	boolean delete(IRemoteFile file, IProgressMonitor monitor) throws SystemMessageException;

	/** Copies the local file to the remote path, replacing what is there. */
	void upload(String localPath, String remotePath, IProgressMonitor monitor) throws SystemMessageException;
}
