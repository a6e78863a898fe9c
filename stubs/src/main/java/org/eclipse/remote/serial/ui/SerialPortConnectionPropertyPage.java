/* Stand-in for Eclipse Remote's serial connection property page: edits the serial port of the connection. */
package org.eclipse.remote.serial.ui;

import java.io.IOException;

import org.eclipse.cdt.serial.SerialPort;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.remote.core.IRemoteConnection;
import org.eclipse.remote.core.IRemoteConnectionWorkingCopy;
import org.eclipse.remote.core.exception.RemoteConnectionException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.PropertyPage;

public class SerialPortConnectionPropertyPage extends PropertyPage {

	private Combo portCombo;

	private IRemoteConnection getConnection() {
		return Adapters.adapt(getElement(), IRemoteConnection.class);
	}

	@Override
	protected Control createContents(Composite parent) {
		// This page edits only the port name, and the other serial attributes keep their stored
		// values; the Eclipse Remote page also offers baud rate, data bits, parity and stop bits.
		noDefaultAndApplyButton();
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout(2, false));
		new Label(comp, SWT.NONE).setText("Serial port:"); //$NON-NLS-1$
		portCombo = new Combo(comp, SWT.BORDER);
		portCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		try {
			portCombo.setItems(SerialPort.list());
		} catch (IOException e) {
			setErrorMessage(e.getMessage());
		}
		portCombo.setText(getConnection().getAttribute("serial.portName")); //$NON-NLS-1$
		return comp;
	}

	@Override
	public boolean performOk() {
		IRemoteConnectionWorkingCopy wc = getConnection().getWorkingCopy();
		wc.setAttribute("serial.portName", portCombo.getText().trim()); //$NON-NLS-1$
		try {
			wc.save();
			return true;
		} catch (RemoteConnectionException e) {
			setErrorMessage(e.getMessage());
			return false;
		}
	}
}
