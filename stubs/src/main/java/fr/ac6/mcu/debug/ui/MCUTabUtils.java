/* Stand-in for the base debug plug-in's tab helpers: the configuration's binaries (one a core) and a project's binary. */
package fr.ac6.mcu.debug.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

import fr.ac6.mcu.debug.MCUDebugPlugin;

public class MCUTabUtils {

	/**
	 * The binaries of the configuration, one a core: its program for core 0, then the program
	 * attribute with the suffix "_i" for core i, up to the first unset; none when the program is unset.
	 */
	public static List<String> getBinaries(ILaunchConfiguration configuration) {
		List<String> binaries = new ArrayList<>();
		try {
			String program = configuration.getAttribute(CDebugUtils.ATTR_PROGRAM_NAME, ""); //$NON-NLS-1$
			for (int i = 1; !program.isEmpty(); i++) {
				binaries.add(program);
				program = configuration.getAttribute(CDebugUtils.ATTR_PROGRAM_NAME + "_" + i, ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (CoreException e) {
			MCUDebugPlugin.logException(e);
		}
		return binaries;
	}

	/**
	 * The first .elf file of the container, its own files before those of its folders, or null.
	 */
	public static IFile findBinary(IContainer container) throws CoreException {
		for (IResource member : container.members()) {
			if (member instanceof IFile && "elf".equals(member.getFileExtension())) //$NON-NLS-1$
				return (IFile) member;
		}
		for (IResource member : container.members()) {
			if (member instanceof IContainer) {
				IFile binary = findBinary((IContainer) member);
				if (binary != null)
					return binary;
			}
		}
		return null;
	}
}
