package com.st.stm32ide.mpu.ide.properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

/**
 * The project's folder on the target's Linux: the binary goes to its lib/firmware, README and
 * fw_cortex_m4.sh of the project's RemoteProc folder go to it.
 */
public class RemoteSettings {

	public static final QualifiedName REMOTE_LOCATION = new QualifiedName("com.st.stm32ide.mpu.ide", "remoteLocation"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * The project's persistent property REMOTE_LOCATION, by default /usr/local/projects/<project
	 * name>, where the start command looks for the fw_cortex_m4.sh of a running firmware.
	 */
	public static String getRemoteLocation(IProject project) throws CoreException {
		String location = project.getPersistentProperty(REMOTE_LOCATION);
		if (location == null || location.isEmpty())
			return "/usr/local/projects/" + project.getName(); //$NON-NLS-1$
		return location;
	}
}
