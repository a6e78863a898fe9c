/*
 * Copies a set of local files, from the workspace or from the file system, into a directory on a
 * remote target reached over an RSE SSH connection. The constructor resolves each path to a
 * workspace resource, linking outside files into temporary virtual folders that it records for
 * later deletion. execute() then finds or creates the host entry and connects if needed. It hands
 * the upload to executeImpl, which runs doIt on the UI thread inside a progress dialog. The paths
 * through execute end in cleanup, which deletes the temporary resources and closes the log.
 */
package com.st.stm32ide.mpu.debug.remote.copy;

import com.st.stm32ide.mpu.debug.MPUDebugPlugin;
import com.st.stm32ide.mpu.debug.remote.cmd.RemoteLogger;
import com.st.stm32ide.mpu.debug.remote.util.RemoteUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.model.IProperty;
import org.eclipse.rse.core.model.IPropertySet;
import org.eclipse.rse.core.model.IRSECallback;
import org.eclipse.rse.files.ui.resources.UniversalFileTransferUtility;
import org.eclipse.rse.services.clientserver.messages.SystemMessageException;
import org.eclipse.rse.subsystems.files.core.model.RemoteFileUtility;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFile;
import org.eclipse.rse.subsystems.files.core.subsystems.IRemoteFileSubSystem;
import org.eclipse.ui.PlatformUI;

public class RemoteCopyToTarget extends RemoteLogger {

	/**
	 * User id given to a host entry that execute() creates; it is public and not final, so callers
	 * can change it before that.
	 */
	public static String DEFAULT_USERID = "root";

	/**
	 * Stored as the password for DEFAULT_USERID only when execute() has just created the host
	 * entry.
	 */
	public static String DEFAULT_PASSWORD = "root";

	/**
	 * One resource per constructor path, in the same order; outside files appear here as their
	 * linked temporary files.
	 */
	private IResource[] srcFiles;

	private String destDir;

	private String inetAddr;

	/**
	 * Folders and links created for outside files, in creation order with parents before children,
	 * so cleanup deletes a folder before the entries under it.
	 */
	private ArrayList<IResource> tempResources = new ArrayList<>();

	private boolean doClean = false;

	private boolean askOverride = false;

	/**
	 * Set when execute() had to create the host entry; only then is the default password stored.
	 */
	private boolean hostCreated;

	private IHost host;

	/**
	 * Each path is first looked up as a workspace-relative member; a null result means it is
	 * treated as a file-system path, for which a linked temporary file is made. A null mapping
	 * throws FileNotFoundException, stopping the constructor at that path.
	 */
	public RemoteCopyToTarget(String addr, String destDir, String... localFiles)
			throws FileNotFoundException, CoreException {
		this.inetAddr = addr;
		this.destDir = destDir;
		this.srcFiles = new IResource[localFiles.length];
		addToLog(String.format("SESSION STARTS on '%s'", addr));
		addToLog(String.format("setup transfer for %s into %s", Arrays.toString(localFiles), destDir));
		for (int i = 0; i < localFiles.length; i++) {
			IResource r = ResourcesPlugin.getWorkspace().getRoot().findMember(localFiles[i]);
			if (r == null) {
				addToLog(String.format("'%s' processed as external resource", localFiles[i]));
				// is outside workspace
				File outsideFile = new File(localFiles[i]);
				// Maps the outside file to a workspace file location; when that file does not
				// exist yet, it is created below as a link to the outside file.
				r = UniversalFileTransferUtility.getTempFileFor(outsideFile);
				// create the parent folders if needed and link the temp file to the outside file
				if (r != null && !r.exists()) {
					// The parent is cast to a folder, and createFolder builds any missing folder
					// chain above it.
					IFolder parent = (IFolder) r.getParent();
					createFolder(parent);
					((IFile) r).createLink(outsideFile.toURI(), IResource.REPLACE, new NullProgressMonitor());
					tempResources.add(r);
				}
				// An already existing temporary file is reused as is and is not queued for
				// deletion.
				if (r == null)
					throw new FileNotFoundException(localFiles[i]);
			} else {
				addToLog(String.format("'%s' processed as workspace resource", r.getLocation()));
			}
			srcFiles[i] = r;
		}
	}

	/**
	 * Recurses to the topmost folder ancestor first, so folders are created top-down as virtual
	 * folders; only folders created here are recorded, and existing ones are left alone.
	 */
	protected void createFolder(IFolder folder) throws CoreException {
		IContainer parent = folder.getParent();
		if (parent instanceof IFolder) {
			createFolder((IFolder) parent);
		}
		if (!folder.exists()) {
			folder.create(IResource.VIRTUAL, true, new NullProgressMonitor());
			tempResources.add(folder);
		}
	}

	/**
	 * When true, an existing destination directory is deleted and re-created before the upload;
	 * the flag is read in doIt.
	 */
	public void cleanupDestination(boolean doClean) {
		this.doClean = doClean;
	}

	/**
	 * Passed unchanged to each upload call in doIt.
	 */
	public void askUserForOverride(boolean ask) {
		this.askOverride = ask;
	}

	public void execute() {
		try {
			// Looking up without creation first lets an existing entry keep its user id and
			// password.
			host = RemoteUtil.getHost(inetAddr, false);
			if (host == null) {
				host = RemoteUtil.getHost(inetAddr, true);
				host.setDefaultUserId(DEFAULT_USERID);
				hostCreated = true;
			}
			IRemoteFileSubSystem fileSubSys = RemoteFileUtility.getFileSubSystem(host);
			if (hostCreated) {
				fileSubSys.getConnectorService().setPassword(DEFAULT_USERID, DEFAULT_PASSWORD, true, true);
			}

			// set SSH timeout to 3 seconds
			IPropertySet propSet = fileSubSys.getConnectorService().getPropertySet("SSH Settings");
			if (propSet != null) {
				IProperty prop = propSet.getProperty("timeout(sec)");
				if (prop != null) {
					prop.setValue("3");
				}
			}

			// A connection opened here is closed after the transfer, while one that was already
			// open is left open.
			if (!fileSubSys.isConnected()) {
				addToLog("Connecting...");
				// Asynchronous connection!
				if (Thread.currentThread() == PlatformUI.getWorkbench().getDisplay().getThread()) {
					// Connecting without blocking keeps the UI thread free. The transfer continues
					// in the callback, so execute returns before anything is copied.
					fileSubSys.connect(false, new IRSECallback() {
						@Override
						public void done(IStatus status, Object result) {
							if (!status.isOK()) {
								cleanup();
								return;
							}
							// The job runs off the UI thread, so executeImpl routes doIt back
							// through syncExec; doDisconnect is true because this session opened
							// the connection.
							new Job("Transfering to " + inetAddr) {
								@Override
								protected IStatus run(IProgressMonitor monitor) {
									addToLog("Done");
									executeImpl(fileSubSys, true);
									return Status.OK_STATUS;
								}
							}.schedule(100);
						}

					});
					// Returning here keeps the code below from starting a second transfer before
					// the connection exists.
					return;
				} else {
					fileSubSys.connect(new NullProgressMonitor(), false);
					addToLog("Done.");
				}
				executeImpl(fileSubSys, true);
			} else {
				executeImpl(fileSubSys, false);
			}
		} catch (SystemMessageException | OperationCanceledException e1) {
			cleanup();
		} catch (Exception e1) {
			MPUDebugPlugin.logException(e1);
			cleanup();
		}
	}

	/**
	 * doIt opens a dialog, so it must run on the UI thread; syncExec blocks the calling thread
	 * until the transfer and cleanup have finished.
	 */
	protected void executeImpl(final IRemoteFileSubSystem fileSubSys, final boolean doDisconnect) {
		if (Thread.currentThread() == PlatformUI.getWorkbench().getDisplay().getThread()) {
			doIt(fileSubSys, doDisconnect);
		} else {
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
				@Override
				public void run() {
					doIt(fileSubSys, doDisconnect);
				}
			});
		}
	}

	/**
	 * Runs the upload in a progress dialog that is not forked and not cancelable, with one work
	 * unit per source file: for three files the total is 3, and each upload adds 1.
	 */
	protected void doIt(final IRemoteFileSubSystem fileSubSys, final boolean doDisconnect) {
		ProgressMonitorDialog d = new ProgressMonitorDialog(null);
		try {
			d.run(false, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask(String.format("Transfering data to %s...", inetAddr), srcFiles.length);
					try {
						IRemoteFile destFile = fileSubSys.getRemoteFileObject(destDir, monitor);
						// A missing destination is created with its parents; with doClean set, an
						// existing directory is emptied by deleting and re-creating it.
						if (!destFile.isDirectory()) {
							fileSubSys.createFolders(destFile, monitor);
						} else if (doClean) {
							fileSubSys.delete(destFile, monitor);
							// directory was deleted, re-create it
							fileSubSys.createFolders(destFile, monitor);
						}
						// Files upload in constructor order; an exception leaves the loop, so
						// later files are not sent.
						for (IResource srcFile : srcFiles) {
							UniversalFileTransferUtility.uploadResourceFromWorkspace(srcFile, destFile, monitor,
									askOverride);
							addToLog("Transferred " + srcFile.getName());
							monitor.worked(1);
						}
						if (doDisconnect) {
							fileSubSys.disconnect();
							addToLog("Disconnected");
						}
					} catch (Exception e) {
						MPUDebugPlugin.logException(e);
						// A failed transfer also closes the connection it opened
						if (doDisconnect) {
							try {
								fileSubSys.disconnect();
							} catch (Exception e1) {
								MPUDebugPlugin.logException(e1);
							}
						}
					}
					// Temporary resources are removed whether the upload succeeded or failed; the
					// cleanup() in finally also runs when the dialog itself throws.
					cleanup(monitor);
					monitor.done();
				}
			});
		} catch (InvocationTargetException | InterruptedException e) {
			MPUDebugPlugin.logException(e);
		} finally {
			cleanup();
		}
	}

	protected void cleanup() {
		cleanup(new NullProgressMonitor());
	}

	/**
	 * Force-deletes each recorded resource that still exists, logging a failure and moving on,
	 * then closes the session log. Entries removed along with an earlier deleted folder fail the
	 * exists() check and are skipped.
	 */
	protected void cleanup(IProgressMonitor monitor) {
		for (IResource r : tempResources) {
			if (r.exists()) {
				try {
					r.delete(true, monitor);
				} catch (CoreException e) {
					MPUDebugPlugin.logException(e);
				}
			}
		}
		endLog();
	}

}
