/*
 * Preference page for the target status widget, bound to the debug plugin's preference store in
 * init. createContents builds a checkbox that enables the widget and an options group holding a
 * delay field and a yes/no radio pair for Uboot auto-reset, then loads the stored values before
 * attaching listeners. Every control change calls updateApplyButton, which validates through
 * isValid; performOk writes the three values back, and performDefaults shows the store defaults.
 */
package com.st.stm32ide.mpu.debug.ui.status;

import com.st.stm32ide.mpu.debug.MPUDebugPlugin;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MPUTargetStatusPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	protected static final String ID = "com.st.stm32ide.mpu.debug.status.pref";

	private Button 	widgetStateButton;
	private Group	optionsGroup;
	private Label	delayLabel;
	private Text	delayText;
	private Label	ubootLabel;
	private Button 	ubootButtonYes;
	private Button 	ubootButtonNo;

	public MPUTargetStatusPreferencePage() {
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(MPUDebugPlugin.getDefault().getPreferenceStore());
		setDescription("Target status wigdet custom options");
	}

	@Override
	protected Control createContents(Composite parent) {

		Composite mainComp = new Composite(parent, SWT.NONE);
		mainComp.setLayout(new GridLayout());
		mainComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		widgetStateButton = new Button(mainComp,SWT.CHECK);
		widgetStateButton.setText("Enable widget");
		
		optionsGroup = new Group(mainComp,SWT.NONE);
		optionsGroup.setText("Options");
		optionsGroup.setLayout(new GridLayout(3,false));
		optionsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		delayLabel = new Label(optionsGroup, SWT.NONE);
		delayLabel.setText("Pooling delay (seconds)");
		delayLabel.setToolTipText("Configure the delay used to discover the target state");
		
		delayText = new Text(optionsGroup, SWT.BORDER);
		delayText.setToolTipText("Configure the delay used to discover the target state");
		GridData gData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false,2,1);
		gData.widthHint=50;
		delayText.setLayoutData(gData);
		
		ubootLabel = new Label(optionsGroup, SWT.NONE);
		ubootLabel.setText("Uboot auto-reset");
		ubootLabel.setToolTipText("Automatically send a 'reset' command in Uboot prompt when detected");
		
		ubootButtonYes = new Button(optionsGroup, SWT.RADIO);
		ubootButtonYes.setText("yes");
		ubootButtonYes.setToolTipText("Automatically send a 'reset' command in Uboot prompt when detected");
		ubootButtonNo = new Button(optionsGroup, SWT.RADIO);
		ubootButtonNo.setText("no");
		ubootButtonNo.setToolTipText("Do nothing when Uboot prompt is detected");
		
		// Values are loaded before listeners are attached, so filling the controls, including
		// setText on the delay field, fires no listener.
		load();
		
		initListeners();
		
		return mainComp;
	}

	private void initListeners() {
		
		widgetStateButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Toggling the checkbox greys out or re-enables the whole options group before the
				// apply button is refreshed.
				updateOptionsGroup();
				updateApplyButton();
			}
		});
		
		delayText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				// Each edit to the delay re-runs the isValid check.
				updateApplyButton();
			}
		});
		
		ubootButtonYes.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateApplyButton();
			}
		});
		
		ubootButtonNo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateApplyButton();
			}
		});
		
	}

	@Override
	public boolean isValid() {
		// The message is cleared first, so a null message after the checks means the delay passed.
		// Valid input is a whole number from 1 to 60 after trimming: "5" passes, " 0" and "61"
		// fail on range, "" fails as empty, and "2.5" or "abc" fail parsing.
		setErrorMessage(null);
		try
		{
			if(delayText.getText().trim().isEmpty()){
				setErrorMessage("Delay must be in range 1s..60s");
			}
			else
			{
				int i = Integer.parseInt(delayText.getText().trim());
				if(i<1 || i>60)
					setErrorMessage("Delay must be in range 1s..60s");
			}
		}catch (NumberFormatException e)
		{
			setErrorMessage("Delay should not contain non-numeric caracters");
		}
		
		if (getErrorMessage() == null) {
			return true;
		}
		return false;
	}
	
	private void updateOptionsGroup() {
		boolean enabled = widgetStateButton.getSelection();
		// The group and each of its children are set, so the label, text and both radio buttons
		// follow the checkbox state.
		optionsGroup.setEnabled(enabled);
		
		for(Control c: optionsGroup.getChildren()){
			c.setEnabled(enabled);
		}
	}

	private void load() {
		widgetStateButton.setSelection(getPreferenceStore().getBoolean(MPUTargetStatusPreferenceInitializer.PREF_STATUS_WIDGET_STATE));
		// The delay has an int default but is read and written here as a string, so the default 2
		// shows as "2".
		delayText.setText(getPreferenceStore().getString(MPUTargetStatusPreferenceInitializer.PREF_STATUS_WIDGET_DELAY));
		ubootButtonYes.setSelection(getPreferenceStore().getBoolean(MPUTargetStatusPreferenceInitializer.PREF_STATUS_WIDGET_UBOOT));
		// One preference backs the radio pair, so No is always set to the inverse of Yes.
		ubootButtonNo.setSelection(! ubootButtonYes.getSelection());
		// Brings the options group into line with the checkbox state that was just loaded.
		updateOptionsGroup();
		
	}
	

	@Override
	public boolean performOk() {
		getPreferenceStore().setValue(MPUTargetStatusPreferenceInitializer.PREF_STATUS_WIDGET_STATE, widgetStateButton.getSelection());
		// Stores the trimmed text as a string, the same trimmed form isValid checks.
		getPreferenceStore().setValue(MPUTargetStatusPreferenceInitializer.PREF_STATUS_WIDGET_DELAY, delayText.getText().trim());
		getPreferenceStore().setValue(MPUTargetStatusPreferenceInitializer.PREF_STATUS_WIDGET_UBOOT, ubootButtonYes.getSelection());
		return true;
	}

	@Override
	protected void performDefaults() {
		// Shows the default values in the controls only; nothing reaches the store until performOk
		// runs.
		widgetStateButton.setSelection(getPreferenceStore().getDefaultBoolean(MPUTargetStatusPreferenceInitializer.PREF_STATUS_WIDGET_STATE));
		delayText.setText(getPreferenceStore().getDefaultString(MPUTargetStatusPreferenceInitializer.PREF_STATUS_WIDGET_DELAY));
		ubootButtonYes.setSelection(getPreferenceStore().getDefaultBoolean(MPUTargetStatusPreferenceInitializer.PREF_STATUS_WIDGET_UBOOT));
		ubootButtonNo.setSelection(! ubootButtonYes.getSelection());
		updateOptionsGroup();
		
		// The superclass call refreshes the apply button after the controls have changed.
		super.performDefaults();
	}
}
