/* Stand-in for RSE: a remote file or folder, as it was when it was looked up. */
package org.eclipse.rse.subsystems.files.core.subsystems;

public interface IRemoteFile {

	String getAbsolutePath();

	boolean exists();

	boolean isDirectory();

	IRemoteFileSubSystem getParentRemoteFileSubSystem();
}
