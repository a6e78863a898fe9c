/* Stand-in for the base debug plug-in's Debugger tab: the OpenOCD command and the GDB port. */
package fr.ac6.mcu.debug.ui;

import fr.ac6.mcu.debug.MCUDebugPlugin;
import fr.ac6.mcu.debug.openocd.engine.generator.MCUOpenOCDCmdGenerator;
import fr.ac6.mcu.debug.openocd.engine.generator.MCUOpenOCDScriptGenerator;

import org.eclipse.cdt.debug.gdbjtag.core.IGDBJtagConstants;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class MCUDebuggerTab extends AbstractLaunchConfigurationTab implements IMxUDebuggerTab {

	private Text openOCDCommandText;
	private Text gdbPortText;

	@Override
	public AbstractLaunchConfigurationTab getAbstractLaunchConfigurationTab() {
		return this;
	}

	@Override
	public String getName() {
		return "Debugger"; //$NON-NLS-1$
	}

	@Override
	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(2, false));
		setControl(comp);
		ModifyListener update = e -> updateLaunchConfigurationDialog();
		new Label(comp, SWT.NONE).setText("OpenOCD command:"); //$NON-NLS-1$
		openOCDCommandText = new Text(comp, SWT.BORDER);
		openOCDCommandText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		openOCDCommandText.addModifyListener(update);
		new Label(comp, SWT.NONE).setText("GDB port:"); //$NON-NLS-1$
		gdbPortText = new Text(comp, SWT.BORDER);
		GridData gd = new GridData();
		gd.widthHint = 80;
		gdbPortText.setLayoutData(gd);
		gdbPortText.addModifyListener(update);
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy config) {
		doSetDefaults(config);
	}

	public void doSetDefaults(ILaunchConfigurationWorkingCopy config) {
		config.setAttribute(MCUOpenOCDCmdGenerator.ATTR_OPENOCD_NAME, "openocd"); //$NON-NLS-1$
		config.setAttribute(IGDBJtagConstants.ATTR_PORT_NUMBER, MCUOpenOCDScriptGenerator.DEFAULT_GDB_PORT);
	}

	@Override
	public void initializeFrom(ILaunchConfiguration config) {
		try {
			openOCDCommandText.setText(config.getAttribute(MCUOpenOCDCmdGenerator.ATTR_OPENOCD_NAME, "")); //$NON-NLS-1$
			gdbPortText.setText(Integer.toString(config.getAttribute(IGDBJtagConstants.ATTR_PORT_NUMBER, MCUOpenOCDScriptGenerator.DEFAULT_GDB_PORT)));
		} catch (CoreException e) {
			MCUDebugPlugin.logException(e);
		}
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy config) {
		config.setAttribute(MCUOpenOCDCmdGenerator.ATTR_OPENOCD_NAME, openOCDCommandText.getText().trim());
		int port = getGdbPort();
		if (port > 0)
			config.setAttribute(IGDBJtagConstants.ATTR_PORT_NUMBER, port);
	}

	@Override
	public boolean isValid(ILaunchConfiguration config) {
		setErrorMessage(null);
		if (openOCDCommandText.getText().trim().isEmpty())
			setErrorMessage("Please enter the OpenOCD command."); //$NON-NLS-1$
		else if (getGdbPort() <= 0)
			setErrorMessage("The GDB port must be a number from 1 to 65535."); //$NON-NLS-1$
		return getErrorMessage() == null;
	}

	/** The port typed in, or -1 when it is not a port number. */
	private int getGdbPort() {
		try {
			int port = Integer.parseInt(gdbPortText.getText().trim());
			return port > 0 && port <= 65535 ? port : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
