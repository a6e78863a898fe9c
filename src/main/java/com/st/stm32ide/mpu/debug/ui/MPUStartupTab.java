/*
 * Launch-configuration startup tab for MPU targets, built on the generic MCU startup tab, that
 * adds image-loading settings for each core. doSetDefaults writes the defaults: the default load
 * mode, the first serial port found, an empty connection name, a target address polled from the
 * workbench target service, and the stop-at and init commands of the default load mode.
 * performApply walks the binaries of the configuration and copies each MPU core tab's serial port,
 * connection and address into attributes, adding the core index as a suffix for every core after
 * the first. createCoreTab fills the shared fmapCoreTab map, and performApply reads tabs back from
 * it by name.
 */
package com.st.stm32ide.mpu.debug.ui;

import com.st.stm32ide.mpu.debug.IMPUDebugConstants;
import com.st.stm32ide.mpu.debug.IMPUTargetService;
import com.st.stm32ide.mpu.debug.MPUDebugPlugin;
import com.st.stm32ide.mpu.debug.console.SerialConsoleManager;
import com.st.stm32ide.mpu.debug.ui.status.MPUTargetStatusPreferenceInitializer;

import fr.ac6.mcu.debug.ui.IMxUStartupCoreTab;
import fr.ac6.mcu.debug.ui.IMxUStartupTab;
import fr.ac6.mcu.debug.ui.MCUStartupTab;
import fr.ac6.mcu.debug.ui.MCUTabUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;

public class MPUStartupTab extends MCUStartupTab implements IMxUStartupTab
 {

	private final static String EMPTY_STRING = ""; //$NON-NLS-1$
	/**
	 * debug switch
	 */
	public static final boolean DEBUG = false;

	public MPUStartupTab() {
	}


	/**
	 * Returns this object so that a caller holding only the IMxUStartupTab interface can reach the
	 * Eclipse tab behind it.
	 */
	public AbstractLaunchConfigurationTab getAbstractLaunchConfigurationTab() {
		return this;
	}




	@Override
	public void doSetDefaults (ILaunchConfigurationWorkingCopy configuration) {
		// Superclass defaults are written first, so any key below that the superclass also sets
		// ends up with the MPU value.
		super.doSetDefaults(configuration);

		// Set default values
		configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.loadImageThruSerialDevice" , IMPUDebugConstants.DEFAULT_LOAD_IMAGE_MODE.isLoadImageThruSerialDevice()); //$NON-NLS-1$
		//core default configuration
		String [] serial = null;
		// A failed port scan is logged and leaves serial null, which the next check treats the
		// same as finding no ports.
		try {
			serial = SerialConsoleManager.getSerialPorts();
		} catch (IOException e) {
			MPUDebugPlugin.logException(e);
		}
		// With no port found, an empty name is stored so the attribute still exists.
		if(serial!=null  && serial.length > 0) //Select the first serial port by default
			configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.serialDeviceLoader", serial[0]);  //$NON-NLS-1$
		else
			configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.serialDeviceLoader", EMPTY_STRING);  //$NON-NLS-1$
		
		configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.connectionSelected", EMPTY_STRING ); //$NON-NLS-1$

		try{
			// Reads back the port just stored; the console release below runs only if a fresh scan
			// still lists that port.
			String serialDevicePortName = configuration.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.serialDeviceLoader", EMPTY_STRING); //$NON-NLS-1$
			if(Arrays.asList(SerialConsoleManager.getSerialPorts()).contains(serialDevicePortName)){

				// Release the consoles already connected to the selected serial port
				ConsolePlugin plugin = ConsolePlugin.getDefault();
				IConsoleManager conMan = plugin.getConsoleManager();
				List<IConsole> serialConsoles = SerialConsoleManager.getConnectedSerialConsoles(serialDevicePortName);
				conMan.removeConsoles(serialConsoles.toArray(new IConsole[serialConsoles.size()]));
				
				try {
					// Waits one second after the consoles are removed before the defaults
					// continue; an interrupt only prints its trace.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The service may not be registered yet, in which case this is null and the retry below
		// may pick it up.
		IMPUTargetService service = PlatformUI.getWorkbench().getService(IMPUTargetService.class);
		IPreferenceStore store = MPUDebugPlugin.getDefault().getPreferenceStore();
		// Only while the status widget preference is still false: the widget is switched on and
		// the lookup is retried up to 10 times, 100 ms apart, so about one second at most. Once
		// the widget is on, no retry happens.
		if(!store.getBoolean(MPUTargetStatusPreferenceInitializer.PREF_STATUS_WIDGET_STATE))
		{
			//Activate widget for user
			store.setValue(MPUTargetStatusPreferenceInitializer.PREF_STATUS_WIDGET_STATE, true);
			int tryNbService = 0;
			while ((service == null) && (tryNbService<10)) {
				tryNbService++;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				service = PlatformUI.getWorkbench().getService(IMPUTargetService.class);
			}
		}
		// On Windows and Linux the address starts as a placeholder so the polling loop runs; on
		// any other OS it stays empty and polling is skipped.
		String addr = EMPTY_STRING;
		if(System.getProperty("os.name").startsWith("Windows")) //$NON-NLS-1$ //$NON-NLS-2$
		{
			addr="No IP found";
		}

		if(System.getProperty("os.name").startsWith("Linux")) //$NON-NLS-1$ //$NON-NLS-2$
		{
			addr="No IP found";
		}

		if (service != null) {
			String serviceAddr = null;
			// Up to 10 polls 200 ms apart; the first non-empty address ends the loop, and after 10
			// misses the placeholder is stored as the address.
			int tryNbAddr = 0;
			// Poll the target service for the connected target address
			while ((addr.equals("No IP found")) || (addr.equals("to remove for Serial Link"))) { //$NON-NLS-1$
				if(tryNbAddr++ < 10)
				{
					serviceAddr = service.getConnectedTargetAddress();
					if(serviceAddr != null && !serviceAddr.isEmpty())
						addr = serviceAddr;
					else {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				else break;
			}
		}
		configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.inetAddrLoader", addr); //$NON-NLS-1$

		// Production supplies stop-at and init commands only when it is the default mode; any
		// other default falls back to Engineering.
		if(MPUStartupCoreTab.LoadImageMode.Production.equals(IMPUDebugConstants.DEFAULT_LOAD_IMAGE_MODE))
		{
			configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.setStopAt", MPUStartupCoreTab.LoadImageMode.Production.isDefaultStopAtRequired()); //$NON-NLS-1$
			configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.initCommands", MPUStartupCoreTab.LoadImageMode.Production.getDefaultInitCommands()); //$NON-NLS-1$
		}
		else
		{
			configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.setStopAt", MPUStartupCoreTab.LoadImageMode.Engineering.isDefaultStopAtRequired()); //$NON-NLS-1$
			configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.initCommands", MPUStartupCoreTab.LoadImageMode.Engineering.getDefaultInitCommands()); //$NON-NLS-1$
		}
	}


	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		super.performApply(configuration);

		// Create attributes for each core
		fBinaries = MCUTabUtils.getBinaries(configuration);
		// With no binaries, one pass still runs so the tab named "Core 0" is saved.
		int index = fBinaries.size();
		if(index==0)
			index = 1;

		String strIndex = EMPTY_STRING;
		for (int i = 0; i < index; i++) {

			// Get core panel
			String tabName = "Core " + i;  //$NON-NLS-1$
			// A core's tab is looked up by its binary name when that name is non-empty, otherwise
			// by "Core i".
			if (fBinaries.size() > i) {
				if (!fBinaries.get(i).isEmpty())
					tabName = fBinaries.get(i);
			}
			IMxUStartupCoreTab coreTab = (IMxUStartupCoreTab)fmapCoreTab.get(tabName);

			// Only MPU core tabs are saved; another tab type or a missing map entry (instanceof is
			// false for null) is skipped.
			if(coreTab instanceof MPUStartupCoreTab){
				MPUStartupCoreTab coreTabMpu = (MPUStartupCoreTab) coreTab;
				if (coreTab != null) {
					// Core 0 uses the bare attribute names, core 1 adds "_1", core 2 adds "_2",
					// and so on.
					if (i > 0)
						strIndex = "_" + i;  //$NON-NLS-1$

					configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.loadImageThruSerialDevice" + strIndex , coreTabMpu.getLoadImageMode().isLoadImageThruSerialDevice()); //$NON-NLS-1$
					//core configuration
					configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.serialDeviceLoader" + strIndex, coreTabMpu.getSelectedSerialPortname()); //$NON-NLS-1$
					configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.connectionSelected" + strIndex, coreTabMpu.getSelectedConnectionName()); //$NON-NLS-1$
					configuration.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.inetAddrLoader" + strIndex, coreTabMpu.getSelectedInetAddr()); //$NON-NLS-1$
				}
			}
		}
	}


	/**
	 * Stores the new tab in fmapCoreTab under tabName, the key performApply uses later; a second
	 * tab with the same name replaces the first in the map.
	 */
	public	IMxUStartupCoreTab createCoreTab(Composite parent, String tabName) {
		// Create core tab
		MPUStartupCoreTab coreTab = new MPUStartupCoreTab(this, parent);
		fmapCoreTab.put(tabName, coreTab);
		return coreTab;
	}

	private void debug(String string) {
	}



}
