package com.st.stm32ide.mpu.debug;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The activator of the MPU debug plug-in.
 */
public class MPUDebugPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.st.stm32ide.mpu.debug"; //$NON-NLS-1$

	private static MPUDebugPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static MPUDebugPlugin getDefault() {
		return plugin;
	}

	/**
	 * The active workbench window's shell, or the display's active shell (a dialog, or null) when no
	 * workbench window is active. Must be called on the UI thread.
	 */
	public static Shell getShell() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window != null)
			return window.getShell();
		return Display.getDefault().getActiveShell();
	}

	public static void logException(Throwable e) {
		getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e));
	}

	public static void logErrorMessage(String message) {
		getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message));
	}

	/**
	 * Prints the message when the debug option "com.st.stm32ide.mpu.debug/debug" is on.
	 */
	public static void debugPrint(String message) {
		if (getDefault().isDebugging())
			System.out.println(message);
	}

	/**
	 * Absolute path of the bundle's "resources" folder on disk (the scripts, OpenOCD files and
	 * serial utilities), without a trailing separator.
	 */
	public static String getResourceLocation() throws URISyntaxException, IOException {
		return new File(URIUtil.toURI(FileLocator.toFileURL(getDefault().getBundle().getEntry("resources")))).getAbsolutePath(); //$NON-NLS-1$
	}

	/**
	 * Image descriptor for a file of this bundle, e.g. "icons/green-light.png".
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * The OSGi service registered for the given class, or null when there is none.
	 */
	public static <T> T getService(Class<T> service) {
		BundleContext context = getDefault().getBundle().getBundleContext();
		ServiceReference<T> ref = context.getServiceReference(service);
		return ref != null ? context.getService(ref) : null;
	}
}
