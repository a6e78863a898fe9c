/*
 * Stand-in for the base debug plug-in's launch shortcut: finds the configuration of the
 * subclass' type for the selected project and binary, or makes one with the tab group's
 * defaults, and launches it.
 */
package fr.ac6.mcu.debug.launching;

import fr.ac6.mcu.debug.MCUDebugPlugin;
import fr.ac6.mcu.debug.ui.IMxUGDBJtagLaunchConfigurationTabGroup;
import fr.ac6.mcu.debug.ui.MCUTabUtils;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

public abstract class DebugLaunchShortcut implements ILaunchShortcut {

	public abstract IMxUGDBJtagDSFLaunchConfigurationDelegate getGDBJtagDSFLaunchConfigurationDelegate();

	@Override
	public void launch(ISelection selection, String mode) {
		if (selection instanceof IStructuredSelection && !selection.isEmpty())
			launch(Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IResource.class), mode);
	}

	@Override
	public void launch(IEditorPart editor, String mode) {
		launch(Adapters.adapt(editor.getEditorInput(), IResource.class), mode);
	}

	private void launch(IResource resource, String mode) {
		if (resource == null)
			return;
		IProject project = resource.getProject();
		try {
			IFile binary = resource instanceof IFile && "elf".equals(resource.getFileExtension()) //$NON-NLS-1$
					? (IFile) resource : MCUTabUtils.findBinary(project);
			if (binary == null) {
				MessageDialog.openError(Display.getCurrent().getActiveShell(), "Launch failed", //$NON-NLS-1$
						String.format("No binary (.elf) found in project '%s'. Please build it first.", project.getName())); //$NON-NLS-1$
				return;
			}
			String program = binary.getProjectRelativePath().toString();
			IMxUGDBJtagDSFLaunchConfigurationDelegate delegate = getGDBJtagDSFLaunchConfigurationDelegate();
			ILaunchConfigurationType type = delegate.getLaunchConfigType();
			ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
			ILaunchConfiguration config = null;
			for (ILaunchConfiguration candidate : manager.getLaunchConfigurations(type)) {
				if (project.getName().equals(candidate.getAttribute(MCUGDBJtagDSFLaunchConfigurationDelegate.ATTR_PROJECT_NAME, "")) //$NON-NLS-1$
						&& program.equals(candidate.getAttribute(CDebugUtils.ATTR_PROGRAM_NAME, ""))) { //$NON-NLS-1$
					config = candidate;
					break;
				}
			}
			if (config == null) {
				ILaunchConfigurationWorkingCopy wc = type.newInstance(null, manager.generateLaunchConfigurationName(
						project.getName() + " " + binary.getFullPath().removeFileExtension().lastSegment())); //$NON-NLS-1$
				IMxUGDBJtagLaunchConfigurationTabGroup tabGroup = delegate.getGDBJtagLaunchConfigurationTabGroup();
				tabGroup.createTabs(null, mode);
				tabGroup.setDefaults(project, wc);
				tabGroup.dispose();
				wc.setAttribute(CDebugUtils.ATTR_PROGRAM_NAME, program);
				config = wc.doSave();
			}
			DebugUITools.launch(config, mode);
		} catch (CoreException e) {
			MCUDebugPlugin.logException(e);
			ErrorDialog.openError(Display.getCurrent().getActiveShell(), "Launch failed", null, e.getStatus()); //$NON-NLS-1$
		}
	}
}
