package com.st.stm32ide.mpu.debug.ui;

import com.st.stm32ide.mpu.debug.IMPUDebugConstants;
import com.st.stm32ide.mpu.debug.IMPUTargetService;
import com.st.stm32ide.mpu.debug.IMPUTargetServiceListener;
import com.st.stm32ide.mpu.debug.MPUDebugPlugin;
import com.st.stm32ide.mpu.debug.console.SerialConsoleManager;
import com.st.stm32ide.mpu.debug.remote.util.RemoteUtil;

import fr.ac6.mcu.debug.ui.IMxUStartupCoreTab;
import fr.ac6.mcu.debug.ui.MCUStartupCoreTab;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.remote.core.IRemoteConnection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.navigator.CommonNavigator;

/**
 * This class extends the base startup tab with the specific controls for
 * supporting the Engineering & Production load image modes.
 */
public class MPUStartupCoreTab extends MCUStartupCoreTab implements IMxUStartupCoreTab, IMPUTargetServiceListener {

	/**
	 * The enumerated to define the mode to be used during image loading
	 */
	public enum LoadImageMode {
		/** Engineering mode: image loaded through the serial device */
		Engineering(true, "monitor reset \nmonitor halt", true), //$NON-NLS-1$

		/** Production mode: image loaded through the Linux core */
		Production(false, "monitor", false); //$NON-NLS-1$

		private boolean isLoadImageThruSerialDevice;
		private String defaultInitCommands;
		private boolean isDefaultStopAt;

		private LoadImageMode() {
		}

		private LoadImageMode(boolean isLoadImageThruSerialDevice, String defaultInitCommands, boolean isDefaultStopAt) {
			this.isLoadImageThruSerialDevice = isLoadImageThruSerialDevice;
			this.defaultInitCommands = defaultInitCommands;
			this.isDefaultStopAt = isDefaultStopAt;
		}

		public boolean isLoadImageThruSerialDevice() {
			return isLoadImageThruSerialDevice;
		}

		public String getDefaultInitCommands() {
			return defaultInitCommands;
		}

		public boolean isDefaultStopAtRequired() {
			return isDefaultStopAt;
		}
	}

	/* Default load image mode */
	private static final LoadImageMode DEFAULT_LOAD_IMAGE_MODE = IMPUDebugConstants.DEFAULT_LOAD_IMAGE_MODE;

	private Button loadImageThruSerialDeviceBtn;
	private Button loadImageThruLinuxCoreBtn;
	/**
	 * Stop-at value read from the configuration for Engineering mode. null means no stored value.
	 */
	private Boolean setStopAtEM;

	private Combo cmbConnection;
	private IRemoteConnection connectionSelected;
	private Button editConnectionButton;
	private boolean showEditButton = false;
	private Pattern ipPattern = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}"); //$NON-NLS-1$
	// Timer
	private Timer addrCheckTimer = new Timer();
	/**
	 * The pending debounce task, or null when none is scheduled.
	 */
	private TimerTask addrCheckTask;
	// Inet Address Text
	private Text inetAddrText;
	// Ui groups
	private Group connectionGroup;
	// Button to fill the inet address with the discovered one
	private Button copyInetButton;

	/**
	 * Constructor
	 */
	public MPUStartupCoreTab(MPUStartupTab fStartupTab, Composite fComp) {
		super(fStartupTab, fComp);
	}

	/**
	 * Once the basic MCUStartupTab UI is created, add the GUI support for Load
	 * Image mode selection. Overridden base method.
	 *
	 * @param parent
	 *            Parent Composite
	 */
	@Override
	public void createLoadImageControl(Composite parent) {
		super.createLoadImageControl(parent);

		/*
		 * Create the load image mode container
		 */
		Composite loadImageComposite = new Composite(parent, SWT.NONE);
		loadImageComposite.setLayout(new GridLayout(2, false));
		loadImageComposite.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false, 4, 1));

		/* First Radio button for Engineering mode */
		loadImageThruSerialDeviceBtn = new Button(loadImageComposite, SWT.RADIO);
		loadImageThruSerialDeviceBtn.setText(UiMessages.Startup_loadImage_SerialDevice_Btn_Text);

		/* Second Radio button for Production mode */
		loadImageThruLinuxCoreBtn = new Button(loadImageComposite, SWT.RADIO);
		loadImageThruLinuxCoreBtn.setText(UiMessages.Startup_loadImage_LinuxCore_Btn_Text);

		/* Create radio selection */
		RadioButtonGroup buttonGroup = new RadioButtonGroup() {
			@Override
			public void doOnSelectionUpdate() {
				/*
				 * Update the load image mode regarding to the current button
				 * selection
				 */
				setLoadImageMode(loadImageThruSerialDeviceBtn.getSelection() ? LoadImageMode.Engineering
						: LoadImageMode.Production);
				/*
				 * Update init commands text box content regarding to the
				 * selected mode
				 */
				setInitCommands(getLoadImageMode().getDefaultInitCommands());
				/*
				 * Update Load image states.
				 */
				loadImageChanged();
				/*
				 * Update dialog.
				 */
				fStartupTab.updateLaunchConfigurationDialog();
			}
		};
		buttonGroup.addToGroup(loadImageThruLinuxCoreBtn);
		buttonGroup.addToGroup(loadImageThruSerialDeviceBtn);

		// Create the connection group
		connectionGroup = new Group(loadImageComposite, SWT.NONE);
		connectionGroup.setText("Connection");
		GridData gridData = new GridData(GridData.FILL, SWT.TOP, true, false, 2, 1);
		connectionGroup.setLayoutData(gridData);
		GridLayout gridLayout = new GridLayout(6, false);
		gridLayout.marginBottom = 5;
		connectionGroup.setLayout(gridLayout);
		// Serial connection
		Label serialLabel = new Label(connectionGroup, SWT.NONE);
		serialLabel.setText("Serial Port:");
		cmbConnection = new Combo(connectionGroup, SWT.BORDER);
		gridData = new GridData();
		gridData.widthHint = 200;
		cmbConnection.setLayoutData(gridData);
		// Edit connection button
		editConnectionButton = new Button(connectionGroup, SWT.PUSH);
		editConnectionButton.setText("Edit...");
		gridData = new GridData(SWT.LEFT, SWT.FILL, false, false);
		gridData.exclude = true;
		editConnectionButton.setLayoutData(gridData);
		// Inet connection
		Label inetAddrLabel = new Label(connectionGroup, SWT.NONE);
		inetAddrLabel.setText("Inet Address:");
		gridData = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
		inetAddrLabel.setLayoutData(gridData);
		inetAddrText = new Text(connectionGroup, SWT.BORDER);
		gridData = new GridData();
		gridData.widthHint = 200;
		inetAddrText.setLayoutData(gridData);
		copyInetButton = new Button(connectionGroup, SWT.PUSH);
		copyInetButton.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_PASTE));
		copyInetButton.setToolTipText("Fill with discovered inet address");

		// Production mode is offered only on non-Windows hosts. On Windows the mode is forced to
		// Engineering.
		boolean ProductionModeAvailable = !Platform.getOS().equals(Platform.OS_WIN32);
		// Disable Linux Core if Windows OS
		loadImageThruLinuxCoreBtn.setEnabled(ProductionModeAvailable);
		if (!ProductionModeAvailable) {
			setLoadImageMode(LoadImageMode.Engineering);
		}
		// Initialization of the combo box content with the remote connection services
		cmbConnection.removeAll();
		IRemoteConnection[] serialConnections = SerialConsoleManager.getSerialConnections();
		List<String> serialPorts = new ArrayList<String>();
		try {
			serialPorts = new ArrayList<String>(Arrays.asList(SerialConsoleManager.getSerialPorts()));
		} catch (IOException e) {
			MPUDebugPlugin.logException(e);
		}
		// Named connections appear as "name (port)", and the connection is stored as data keyed by
		// that text. Ports they cover are dropped from the raw list. Example: ports COM3 and COM4
		// with connection "board" on COM3 give the items "board (COM3)" and "COM4".
		if (serialConnections.length > 0) {
			for (IRemoteConnection serialConn : serialConnections) {
				String portName = serialConn.getAttribute("serial.portName"); //$NON-NLS-1$
				String formatedName = String.format("%s (%s)", serialConn.getName(), portName); //$NON-NLS-1$
				cmbConnection.add(formatedName);
				cmbConnection.setData(formatedName, serialConn);
				serialPorts.remove(portName);
			}
		}
		for (String port : serialPorts) {
			cmbConnection.add(port);
		}
		String serviceAddr = null;
		// listen to the target service and get its current address
		IMPUTargetService service = PlatformUI.getWorkbench().getService(IMPUTargetService.class);
		if (service != null) {
			service.addListener(this);
			serviceAddr = service.getConnectedTargetAddress();
		}
		// Falls back to the fixed address only if it answers a reachability check. Otherwise the
		// field stays empty.
		if (serviceAddr != null && !serviceAddr.isEmpty()) {
			inetAddrText.setText(serviceAddr);
		} else {
			if (RemoteUtil.isReachable(IMPUDebugConstants.USB_INET_ADDRESS)) {
				inetAddrText.setText(IMPUDebugConstants.USB_INET_ADDRESS);
			}
		}
		copyInetButton.setEnabled(false);
		// The data holds the button's own enable flag. It is read back in updateWidgetsState and
		// kept in step by every setEnabled call on this button.
		copyInetButton.setData(false);// will be used as enable indicator

		cmbConnection.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				connectionSelected = (IRemoteConnection) cmbConnection.getData(cmbConnection.getText());
				fStartupTab.updateLaunchConfigurationDialog();
			}
		});

		inetAddrText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				delayedCheck(500);
			}
		});

		editConnectionButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The connections view is revealed before opening its property page. The combo is
				// refreshed afterwards in case the port was changed.
				PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						CommonNavigator connectionView = (CommonNavigator) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("org.eclipse.remote.ui.view.connections"); //$NON-NLS-1$

						if (connectionView != null) {
							connectionView.selectReveal(new StructuredSelection(connectionSelected));
						}

						PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(fStartupTab.getShell(), connectionSelected, "org.eclipse.remote.serial.ui.targetPropertyPage", new String[] { "org.eclipse.remote.serial.ui.targetPropertyPage" }, Collections.EMPTY_MAP, 0);//$NON-NLS-1$//$NON-NLS-2$

						dialog.open();
						// In case the Port has been modified
						refreshComboItems();
					}
				});
			}
		});
		copyInetButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				IMPUTargetService service = PlatformUI.getWorkbench().getService(IMPUTargetService.class);
				if (service != null) {
					String serviceAddr = service.getConnectedTargetAddress();
					if (serviceAddr != null && !serviceAddr.isEmpty()) {
						inetAddrText.setText(serviceAddr);
					}
				}

			}
		});

		// Notify the tab has been updated
		fStartupTab.updateLaunchConfigurationDialog();
	}

	private void setLoadImageMode(LoadImageMode loadImageMode) {
		if (loadImageThruSerialDeviceBtn != null && loadImageThruLinuxCoreBtn != null) {
			// Anything other than Production, including null, selects the serial-device button.
			// The null checks make this a no-op before the buttons exist.
			loadImageThruSerialDeviceBtn.setSelection(!LoadImageMode.Production.equals(loadImageMode));
			loadImageThruLinuxCoreBtn.setSelection(LoadImageMode.Production.equals(loadImageMode));
		}
	}

	/**
	 * Debounces address edits. Each call cancels the pending check and schedules a new one, so
	 * typing four characters 100 ms apart triggers a single check 500 ms after the last keystroke.
	 * purge drops the cancelled tasks from the timer queue.
	 */
	private void delayedCheck(int delay) {

		if (addrCheckTask != null) {
			addrCheckTask.cancel();
		}
		addrCheckTask = new TimerTask() {
			@Override
			public void run() {
				// The task runs on the timer thread, so widget access has to go through the
				// display thread. The disposed check covers a tab closed while the delay was
				// pending.
				PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						if (!connectionGroup.isDisposed()) {
							fStartupTab.updateLaunchConfigurationDialog();
							IMPUTargetService service = PlatformUI.getWorkbench().getService(IMPUTargetService.class);
							if (service != null) {
								String serviceAddr = service.getConnectedTargetAddress();
								String currentAddr = inetAddrText.getText().trim();
								if (!currentAddr.equals(serviceAddr)) {
									// The button's data mirrors its own enable state. This is
									// needed because updateWidgetsState re-enables every child of
									// the connection group and reads this flag to keep the
									// button's state.
									copyInetButton.setEnabled(true);
									copyInetButton.setData(true);
								} else {
									copyInetButton.setEnabled(false);
									copyInetButton.setData(false);
								}
							}
						}
					}
				});
				addrCheckTask = null;
			}
		};
		addrCheckTimer.purge();
		addrCheckTimer.schedule(addrCheckTask, delay);
	}

	/**
	 * After editing, a connection's name or port may have changed. Each named item is re-keyed
	 * under its new text, with the old key cleared first. Raw port items that now duplicate a
	 * named connection's port are then removed.
	 */
	private void refreshComboItems() {
		ArrayList<String> portNames = new ArrayList<>();
		for (int i = 0; i < cmbConnection.getItemCount(); i++) {
			IRemoteConnection connection = (IRemoteConnection) cmbConnection.getData(cmbConnection.getItem(i));
			if (connection != null) {
				String portName = connection.getAttribute("serial.portName"); //$NON-NLS-1$
				portNames.add(portName);
				String formatedName = String.format("%s (%s)", connection.getName(), portName); //$NON-NLS-1$
				cmbConnection.setData(cmbConnection.getItem(i), null);
				cmbConnection.setItem(i, formatedName);
				if (connection == connectionSelected)
					cmbConnection.setText(formatedName);
				cmbConnection.setData(formatedName, connection);
			}
		}
		for (String item : cmbConnection.getItems()) {
			if (cmbConnection.getData(item) == null && portNames.contains(item)) {
				cmbConnection.remove(item);
			}
		}
	}

	private void setSelectedConnection(String serialPort, String connectionName, String inetAddr) {

		if (inetAddr != null) {
			inetAddrText.setText(inetAddr);
		}

		// With no stored port, the loop keeps overwriting the selection, so the last named
		// connection wins. Raw ports are never chosen here.
		if (serialPort == null || serialPort.isEmpty()) {
			// Select the last available named connection
			for (int i = 0; i < cmbConnection.getItemCount(); i++) {
				String name = cmbConnection.getItem(i);
				IRemoteConnection serialCon = (IRemoteConnection) cmbConnection.getData(name);
				if (serialCon != null) {
					cmbConnection.select(i);
					connectionSelected = (IRemoteConnection) cmbConnection.getData(cmbConnection.getText());
				}
			}
		} else {
			// Holds the last item whose connection uses the requested port. It is the fallback
			// when no item matches the requested name, or when the name is null.
			int samePortIdx = -1;
			for (int i = 0; i < cmbConnection.getItemCount(); i++) {
				String name = cmbConnection.getItem(i);
				IRemoteConnection serialCon = (IRemoteConnection) cmbConnection.getData(name);
				if (serialCon != null) {
					if (serialPort.equals(serialCon.getAttribute("serial.portName"))) { //$NON-NLS-1$
						samePortIdx = i;
						if (connectionName == null) {
							cmbConnection.select(i);
						} else if (connectionName.equals(serialCon.getName())) {
							cmbConnection.select(i);
						}
					}
				} else {
					// Raw port items have no connection data, so they match on their text alone.
					if (serialPort.equals(name)) {
						cmbConnection.select(i);
					}
				}

			}
			// In case the named connection cannot be found, select one using the same port
			if (samePortIdx >= 0 && cmbConnection.getSelectionIndex() < 0) {
				cmbConnection.select(samePortIdx);
			}
			// Raw port items resolve to null here, so connectionSelected is set only for named
			// connections.
			connectionSelected = (IRemoteConnection) cmbConnection.getData(cmbConnection.getText());
			fStartupTab.updateLaunchConfigurationDialog();
		}
	}

	/**
	 * Add specific checks to the common ones
	 *
	 * @param config
	 *            Launch configuration
	 *
	 * @return <code>true</code> if configuration is valid
	 */
	@Override
	public boolean isValid(ILaunchConfiguration config) {
		// Checks run only when an image is loaded through the Linux core. Later setErrorMessage
		// calls replace earlier ones, so an inet address problem overrides a serial one. The
		// result depends only on the final error message.
		if (!super.isValid(config)) {
			return false;
		}
		// In some case the edit button must be hide
		showEditButton = false;
		// If Load image enabled and loading mode enabled
		if (!getLoadImageMode().isLoadImageThruSerialDevice() && getLoadImage().getSelection()) {
			// Get the selected COM port - display a message if not valid
			try {
				if (connectionSelected == null) {
					// check if port or IP address has been set
					if (cmbConnection.getText().isEmpty()) {
						fStartupTab.setErrorMessage("Please select a valid serial device or inet address");
					} else {
						// if port has been set, check that it's matching one of those reachable.
						if (!Arrays.asList(SerialConsoleManager.getSerialPorts()).contains(cmbConnection.getText())) {
							fStartupTab.setErrorMessage("The serial device '" + cmbConnection.getText() + "' is not available."); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				} else {
					if (!SerialConsoleManager.isValidConnection(connectionSelected)) {
						fStartupTab.setErrorMessage("The selected connection is associated with an unavailable device (" + connectionSelected.getAttribute("serial.portName") + ")."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						showEditButton = true;
					}
				}
				// check for a valid inet address too (both could be set)
				String inetAddr = inetAddrText.getText().trim();
				// An empty address is an error even when a serial device is valid.
				if (inetAddr.equals("")) {
					fStartupTab.setErrorMessage("No answering IP address found on target!");
				} else {
					if (ipPattern.matcher(inetAddr).matches()) {
						// check validity : pinging
						if (!RemoteUtil.isReachable(inetAddr)) {
							if (inetAddr.equals(IMPUDebugConstants.USB_INET_ADDRESS)) {
								fStartupTab.setErrorMessage("Cannot reach '" + inetAddr + "' address, please check Ethernet-over-USB host set-up.");
							} else {
								fStartupTab.setErrorMessage(
										"'" + inetAddr + "' is not reachable, try to update it with 'dicovered ip address' icon. \nUltimately, check target boot & network set up via console.");
							}
						}
					} else {
						fStartupTab.setErrorMessage("Please enter a valid inet address.");
					}
				}
			} catch (IOException e) {
				// A failure to list ports is only logged. The result then depends on any message
				// already set.
				MPUDebugPlugin.logException(e);
			}
		}
		updateWidgetsState();

		if (fStartupTab.getErrorMessage() == null || fStartupTab.getErrorMessage().isEmpty()) {
			return true;
		}
		return false;
	}

	private void updateWidgetsState() {
		// Update comboEditionGroup
		if (editConnectionButton != null && !editConnectionButton.isDisposed()) {
			((GridData) editConnectionButton.getLayoutData()).exclude = !getLoadImageMode().isLoadImageThruSerialDevice() && !showEditButton;
			editConnectionButton.setVisible(showEditButton);
			editConnectionButton.getParent().update();
			editConnectionButton.getParent().redraw();
		}
		// Update connectionGroup
		boolean enabled = !getLoadImageMode().isLoadImageThruSerialDevice() && getLoadImage().getSelection();
		for (Control c : connectionGroup.getChildren()) {
			if (c == copyInetButton) {
				// The group-wide enable applies to the copy button only when its own flag is also
				// set.
				c.setEnabled(enabled && (boolean) copyInetButton.getData());
			} else {
				c.setEnabled(enabled);
			}
		}
		connectionGroup.setEnabled(enabled);
	}

	/**
	 * Stops receiving target-address notifications, and the address check timer.
	 */
	public void dispose() {
		fStartupTab.dispose();
		addrCheckTimer.cancel();
		// stop listening to the target service
		IMPUTargetService service = PlatformUI.getWorkbench().getService(IMPUTargetService.class);
		if (service != null) {
			service.removeListener(this);
		}
	}

	/**
	 * Load image checkbox selection event receiver. Implemented for
	 * disabling LoadImage Mode selection compounds.
	 */
	@Override
	public void loadImageChanged() {
		// Stop-at follows the mode: Engineering uses the stored config value, or true if none was
		// stored. Production always forces false.
		super.loadImageChanged();
		/* Radio button enablement */
		boolean loadImageEnabled = getLoadImage().getSelection();
		loadImageThruSerialDeviceBtn.setEnabled(loadImageEnabled);
		loadImageThruLinuxCoreBtn.setEnabled(loadImageEnabled);
		/*
		 * If load image enabled, we need to update stop at main command
		 * parameter regarding to the current loading selection mode
		 */
		if (loadImageEnabled) {
			setStopAt(
					getLoadImageMode().isDefaultStopAtRequired() ? (setStopAtEM != null ? setStopAtEM : true) : false);
		}
		updateWidgetsState();
	}

	/**
	 * Keeps at most one button of the set selected. doOnSelectionUpdate runs on every selection
	 * event, including a deselection, so the action must read the buttons' state rather than
	 * assume which button fired.
	 */
	abstract class RadioButtonGroup {

		private Set<Button> buttonSet;

		public RadioButtonGroup() {
			buttonSet = new HashSet<Button>();
		}

		public void addToGroup(final Button groupButton) {
			buttonSet.add(groupButton);

			groupButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (groupButton.getSelection()) {
						for (Button button : buttonSet) {
							button.setSelection(false);
						}
						groupButton.setSelection(true);
					}
					doOnSelectionUpdate();
				}
			});
		}

		/* Action run after each selection change */
		public abstract void doOnSelectionUpdate();

	}

	/** Launch mode getter */
	public LoadImageMode getLoadImageMode() {
		// The mode is derived only from the serial-device button, so this requires
		// createLoadImageControl to have run. An unselected serial button always reads as
		// Production.
		return loadImageThruSerialDeviceBtn.getSelection() ? LoadImageMode.Engineering : LoadImageMode.Production;
	}

	public String getSelectedSerialPortname() {
		if (getSelectedConnection() != null) {
			return getSelectedConnection().getAttribute("serial.portName"); //$NON-NLS-1$
		}
		// Check for not an IP address
		if (!ipPattern.matcher(cmbConnection.getText()).matches()) {
			return cmbConnection.getText();
		}
		return null;
	}

	public String getSelectedConnectionName() {
		if (getSelectedConnection() != null) {
			return getSelectedConnection().getName();
		}
		return null;
	}

	public String getSelectedInetAddr() {
		// Returns the trimmed text only if it has the shape of an IP address, otherwise null.
		if (ipPattern.matcher(inetAddrText.getText().trim()).matches()) {
			return inetAddrText.getText().trim();
		}
		return null;
	}

	public IRemoteConnection getSelectedConnection() {
		return connectionSelected;
	}

	/**
	 * Order matters. The mode is set first so loadImageChanged applies that mode's stop-at
	 * default. The stored init commands and stop-at then override it.
	 */
	@Override
	public void initializeFrom(ILaunchConfiguration config) {
		/* Call super */
		super.initializeFrom(config);
		/* Get the load image mode */
		try {
			setLoadImageMode(config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.loadImageThruSerialDevice", DEFAULT_LOAD_IMAGE_MODE.isLoadImageThruSerialDevice()) //$NON-NLS-1$
					? LoadImageMode.Engineering : LoadImageMode.Production);
			loadImageChanged();

			setSelectedConnection(config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.serialDeviceLoader", ""), config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.connectionSelected", ""), config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.inetAddrLoader", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			/* Init initCommands regarding to the selected mode */
			if (LoadImageMode.Production.equals(getLoadImageMode())) {
				setInitCommands(config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.initCommands", LoadImageMode.Production.getDefaultInitCommands())); //$NON-NLS-1$
				// Cleared so that switching to Engineering later defaults stop-at to true.
				setStopAtEM = null;
				setStopAt(getLoadImageMode().isDefaultStopAtRequired());
			} else {
				setInitCommands(config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.initCommands", LoadImageMode.Engineering.getDefaultInitCommands())); //$NON-NLS-1$
				setStopAtEM = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.setStopAt", getLoadImageMode().isDefaultStopAtRequired()); //$NON-NLS-1$
				setStopAt(setStopAtEM);
			}

		} catch (CoreException e) {
			MPUDebugPlugin.getDefault().getLog().log(e.getStatus());
		}
	}

	/**
	 * May be called off the display thread, hence the disposal check and syncExec. An empty
	 * address disables the copy button. An address equal to the current text returns without
	 * prompting or refreshing the dialog.
	 */
	@Override
	public void newTargetAddr(String addr) {
		// ignore notifications once the UI is disposed
		if (inetAddrText.isDisposed()) {
			return;
		}
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				// the tab may have closed before this turn of the display thread
				if (inetAddrText.isDisposed()) {
					return;
				}
				if (addr != null && !addr.isEmpty()) {
					// nothing to do if the address is already set
					String currentAddr = inetAddrText.getText().trim();
					if (!currentAddr.isEmpty()) {
						if (currentAddr.equals(addr)) {
							return;
						}
					}
					/** ask user to confirm replacing the address **/
					boolean doIt = MessageDialog.openQuestion(fStartupTab.getShell(), "New target address detected...",
							"New address detected on plugged target: " + addr + "\nWould you like to update the configuration?");
					if (doIt) {
						inetAddrText.setText(addr);
					} else {
						copyInetButton.setEnabled(true);
						copyInetButton.setData(true);
					}
				} else {
					copyInetButton.setEnabled(false);
					copyInetButton.setData(false);
				}
				fStartupTab.updateLaunchConfigurationDialog();
			}
		});
	}

	@Override
	public void newTargetState(int state) {
	}

	@Override
	public void newTargetSerialPort(String port) {
	}
}
