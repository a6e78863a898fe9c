/*
 * Stand-in for the base debug plug-in's per-core Startup panel: initialization commands, load
 * image, and the breakpoint to stop at.
 */
package fr.ac6.mcu.debug.ui;

import fr.ac6.mcu.debug.MCUDebugPlugin;

import org.eclipse.cdt.debug.gdbjtag.core.IGDBJtagConstants;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class MCUStartupCoreTab implements IMxUStartupCoreTab {

	protected final MCUStartupTab fStartupTab;
	private Text initCommandsText;
	private Button loadImageBtn;
	private Button setStopAtBtn;
	private Text stopAtText;

	/**
	 * Builds the panel in fComp; the load image controls (createLoadImageControl) come last, once
	 * the other controls exist.
	 */
	public MCUStartupCoreTab(MCUStartupTab fStartupTab, Composite fComp) {
		this.fStartupTab = fStartupTab;
		fComp.setLayout(new GridLayout(1, false));
		Composite initGroup = createGroup(fComp, "Initialization Commands", 1); //$NON-NLS-1$
		Composite loadGroup = createGroup(fComp, "Load Image", 4); //$NON-NLS-1$
		Composite runGroup = createGroup(fComp, "Runtime Options", 2); //$NON-NLS-1$

		initCommandsText = new Text(initGroup, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 60;
		initCommandsText.setLayoutData(gd);
		initCommandsText.addModifyListener(e -> fStartupTab.updateLaunchConfigurationDialog());

		setStopAtBtn = new Button(runGroup, SWT.CHECK);
		setStopAtBtn.setText("Set breakpoint at:"); //$NON-NLS-1$
		setStopAtBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			stopAtText.setEnabled(setStopAtBtn.getSelection());
			fStartupTab.updateLaunchConfigurationDialog();
		}));
		stopAtText = new Text(runGroup, SWT.BORDER);
		stopAtText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		stopAtText.addModifyListener(e -> fStartupTab.updateLaunchConfigurationDialog());

		createLoadImageControl(loadGroup);
		fComp.addDisposeListener(e -> dispose());
	}

	private static Composite createGroup(Composite parent, String text, int columns) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(text);
		group.setLayout(new GridLayout(columns, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return group;
	}

	/**
	 * The "Load image" check box, spanning the group's 4 columns.
	 */
	public void createLoadImageControl(Composite parent) {
		loadImageBtn = new Button(parent, SWT.CHECK);
		loadImageBtn.setText("Load image"); //$NON-NLS-1$
		loadImageBtn.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 4, 1));
		loadImageBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			loadImageChanged();
			fStartupTab.updateLaunchConfigurationDialog();
		}));
	}

	/** Called when the load image check box changes; nothing else here depends on it. */
	public void loadImageChanged() {
	}

	public Button getLoadImage() {
		return loadImageBtn;
	}

	public void setInitCommands(String commands) {
		initCommandsText.setText(commands);
	}

	public void setStopAt(boolean stopAt) {
		setStopAtBtn.setSelection(stopAt);
		stopAtText.setEnabled(stopAt);
	}

	@Override
	public void initializeFrom(ILaunchConfiguration config) {
		try {
			loadImageBtn.setSelection(config.getAttribute(IGDBJtagConstants.ATTR_LOAD_IMAGE, true));
			setInitCommands(config.getAttribute(IGDBJtagConstants.ATTR_INIT_COMMANDS, "")); //$NON-NLS-1$
			setStopAt(config.getAttribute(IGDBJtagConstants.ATTR_SET_STOP_AT, true));
			stopAtText.setText(config.getAttribute(IGDBJtagConstants.ATTR_STOP_AT, "main")); //$NON-NLS-1$
		} catch (CoreException e) {
			MCUDebugPlugin.logException(e);
		}
	}

	@Override
	public boolean isValid(ILaunchConfiguration config) {
		if (setStopAtBtn.getSelection() && stopAtText.getText().trim().isEmpty()) {
			fStartupTab.setErrorMessage("Please enter the location of the breakpoint to stop at."); //$NON-NLS-1$
			return false;
		}
		return true;
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy config, String suffix) {
		config.setAttribute(IGDBJtagConstants.ATTR_LOAD_IMAGE + suffix, loadImageBtn.getSelection());
		config.setAttribute(IGDBJtagConstants.ATTR_INIT_COMMANDS + suffix, initCommandsText.getText());
		config.setAttribute(IGDBJtagConstants.ATTR_SET_STOP_AT + suffix, setStopAtBtn.getSelection());
		config.setAttribute(IGDBJtagConstants.ATTR_STOP_AT + suffix, stopAtText.getText().trim());
	}

	/** Called when the panel's controls are disposed. */
	@Override
	public void dispose() {
	}
}
