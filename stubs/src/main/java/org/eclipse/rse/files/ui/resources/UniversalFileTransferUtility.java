/* Stand-in for RSE: uploads of workspace files to a host, and workspace stand-ins for files outside it. */
package org.eclipse.rse.files.ui.resources;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFile;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFileSubSystem;

public class UniversalFileTransferUtility {

	private static final String TEMP_FILES_PROJECT = "RemoteSystemsTempFiles";

	/**
	 * The workspace file that stands for a local file outside the workspace: RemoteSystemsTempFiles/LOCALHOST/
	 * followed by its absolute path (the project is made and opened when needed; the file itself is not made).
	 * Null when that project cannot be made.
	 */
	public static IResource getTempFileFor(File file) {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(TEMP_FILES_PROJECT);
		try {
			if (!project.exists())
				project.create(new NullProgressMonitor());
			if (!project.isOpen())
				project.open(new NullProgressMonitor());
		} catch (CoreException e) {
			ILog.of(UniversalFileTransferUtility.class).log(e.getStatus());
			return null;
		}
		return project.getFolder("LOCALHOST").getFile(file.getAbsolutePath());
	}

	/**
	 * Copies the workspace file into the remote folder under its own name, replacing a file already there (no
	 * collision prompt). Returns the remote file.
	 */
	public static Object uploadResourceFromWorkspace(IResource srcFile, IRemoteFile targetFolder, IProgressMonitor monitor,
			boolean checkForCollisions) throws SystemMessageException {
		IRemoteFileSubSystem subSystem = targetFolder.getParentRemoteFileSubSystem();
		String remotePath = targetFolder.getAbsolutePath() + "/" + srcFile.getName();
		subSystem.upload(srcFile.getLocation().toOSString(), remotePath, monitor);
		return subSystem.getRemoteFileObject(remotePath, monitor);
	}
}
