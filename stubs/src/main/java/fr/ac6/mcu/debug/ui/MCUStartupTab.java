/* Stand-in for the base debug plug-in's Startup tab: one panel (core tab) per binary of the configuration. */
package fr.ac6.mcu.debug.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.debug.gdbjtag.core.IGDBJtagConstants;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class MCUStartupTab extends AbstractLaunchConfigurationTab implements IMxUStartupTab {

	/** The binaries of the configuration, as MCUTabUtils.getBinaries gives them. */
	protected List<String> fBinaries = new ArrayList<>();
	/** The core tabs by name: the binary, or "Core i" when there is none. */
	protected Map<String, IMxUStartupCoreTab> fmapCoreTab = new LinkedHashMap<>();
	private TabFolder coreFolder;

	@Override
	public AbstractLaunchConfigurationTab getAbstractLaunchConfigurationTab() {
		return this;
	}

	@Override
	public String getName() {
		return "Startup"; //$NON-NLS-1$
	}

	@Override
	public void createControl(Composite parent) {
		coreFolder = new TabFolder(parent, SWT.NONE);
		setControl(coreFolder);
	}

	public IMxUStartupCoreTab createCoreTab(Composite parent, String tabName) {
		IMxUStartupCoreTab coreTab = new MCUStartupCoreTab(this, parent);
		fmapCoreTab.put(tabName, coreTab);
		return coreTab;
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		doSetDefaults(configuration);
	}

	public void doSetDefaults(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute(IGDBJtagConstants.ATTR_LOAD_IMAGE, true);
		configuration.setAttribute(IGDBJtagConstants.ATTR_INIT_COMMANDS, ""); //$NON-NLS-1$
		configuration.setAttribute(IGDBJtagConstants.ATTR_SET_STOP_AT, true);
		configuration.setAttribute(IGDBJtagConstants.ATTR_STOP_AT, "main"); //$NON-NLS-1$
	}

	/**
	 * Makes the core tabs again when the configuration's binaries changed, then fills them.
	 */
	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		fBinaries = MCUTabUtils.getBinaries(configuration);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < Math.max(1, fBinaries.size()); i++)
			names.add(fBinaries.size() > i && !fBinaries.get(i).isEmpty() ? fBinaries.get(i) : "Core " + i); //$NON-NLS-1$
		if (!names.equals(new ArrayList<>(fmapCoreTab.keySet()))) {
			for (TabItem item : coreFolder.getItems()) {
				item.getControl().dispose();
				item.dispose();
			}
			fmapCoreTab.clear();
			for (String name : names) {
				TabItem item = new TabItem(coreFolder, SWT.NONE);
				item.setText(name);
				Composite comp = new Composite(coreFolder, SWT.NONE);
				item.setControl(comp);
				createCoreTab(comp, name);
			}
		}
		for (IMxUStartupCoreTab coreTab : fmapCoreTab.values())
			coreTab.initializeFrom(configuration);
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		int i = 0;
		for (IMxUStartupCoreTab coreTab : fmapCoreTab.values()) {
			coreTab.performApply(configuration, i == 0 ? "" : "_" + i); //$NON-NLS-1$ //$NON-NLS-2$
			i++;
		}
	}

	@Override
	public boolean isValid(ILaunchConfiguration config) {
		setErrorMessage(null);
		for (IMxUStartupCoreTab coreTab : fmapCoreTab.values()) {
			if (!coreTab.isValid(config))
				return false;
		}
		return true;
	}

	/* Public for the core tabs. */
	@Override
	public void updateLaunchConfigurationDialog() {
		super.updateLaunchConfigurationDialog();
	}

	@Override
	public void setErrorMessage(String errorMessage) {
		super.setErrorMessage(errorMessage);
	}

	@Override
	public Shell getShell() {
		return super.getShell();
	}
}
