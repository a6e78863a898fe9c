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
	 * The binaries of the configuration, core 0 first: its program, or none when unset.
	 */
	public static List<String> getBinaries(ILaunchConfiguration configuration) {
		List<String> binaries = new ArrayList<>();
		try {
			String program = configuration.getAttribute(CDebugUtils.ATTR_PROGRAM_NAME, ""); //$NON-NLS-1$
			if (!program.isEmpty())
				binaries.add(program);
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
