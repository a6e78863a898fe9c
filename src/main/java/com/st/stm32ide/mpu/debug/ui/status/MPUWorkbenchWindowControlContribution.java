/*
 * Shows a toolbar status widget made of a label that rotates through target status lines and a
 * coloured light, with a context menu to start or stop polling, open preferences, copy the target
 * address and open a serial console. A background Job probes the serial ports, runs ifconfig over
 * the default serial console, and folds the result into a bit-flag state. It pushes changes to the
 * target service and hands the state to the display thread through safeUpdate, which calls update.
 * Preference events start, stop or retime polling, and launch events set launchOngoing, which the
 * job reads on its next pass. targetState, portName, inetAddr and labelIndex are written from the
 * job thread, the timer thread and the display thread.
 */
package com.st.stm32ide.mpu.debug.ui.status;

import com.st.stm32ide.mpu.debug.IMPUTargetService;
import com.st.stm32ide.mpu.debug.IMPUDebugConstants;
import com.st.stm32ide.mpu.debug.MPUDebugPlugin;
import com.st.stm32ide.mpu.debug.console.SerialConsoleManager;
import com.st.stm32ide.mpu.debug.launching.MPUGdbLaunch;
import com.st.stm32ide.mpu.debug.remote.util.RemoteUtil;
import com.st.stm32ide.mpu.debug.service.MPUTargetService;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

public class MPUWorkbenchWindowControlContribution extends WorkbenchWindowControlContribution implements IPropertyChangeListener, ILaunchesListener2  {

	private static final String LOCALHOST = "127.0.0.1";
	
	/**
	 * Poll interval in ms. It is read from the "widget_delay" preference (seconds) when the class
	 * loads and rewritten by propertyChange; a value of 5 gives 5000. Being static, it is shared
	 * by every instance.
	 */
	private static int rescheduleDelay = (MPUDebugPlugin.getDefault().getPreferenceStore().getInt("widget_delay") * 1000); // ms
	
	public static final boolean DEBUG = false;

	private Image redImg;
	private Image orangeImg;
	private Image greenImg;
	private Image disabledImg;
	private Label statusLabel;
	private Composite statusComp;
	private MenuItem openItem;
	private Pattern ipPattern = Pattern.compile("addr:[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}");
	private UIRefreshJob uiRefresh;
	
	protected String inetAddr;
	protected String portName;
	/**
	 * Flags as interpreted by getImage and getLabel: 2 plugged, 4 address known, 8 idle, 16 serial
	 * console in use, 32 u-boot prompt, 64 launch on-going, 128 address unreachable, 256
	 * unreachable while on the USB address.
	 */
	public int targetState;

	/**
	 * Index of the label line to show next. getLabel advances it modulo LABELS_COUNT, so
	 * successive refreshes rotate through the lines.
	 */
	private int labelIndex = 0;
	private final int LABELS_COUNT = 4;
	private MenuItem startItem;
	private MenuItem stopItem;
	private MenuItem copyItem;
	private boolean launchOngoing;

	public MPUWorkbenchWindowControlContribution() {
		super();
	}

	public MPUWorkbenchWindowControlContribution(String id) {
		super(id);
	}

	@Override
	public boolean isDynamic() {
		return true;
	}

	/**
	 * Registers both listeners before building the widgets, so dispose must remove them. Images
	 * are created before the canvas because getImage supplies its size hints. The menu is built
	 * before safeUpdate because update enables openItem and copyItem.
	 */
	@Override
	protected Control createControl(Composite parent) {
		
		MPUDebugPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(this);
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(this);
		
		parent.getParent().setRedraw(true);
		
		createImages();
		
		Composite mainComp = new Composite(parent, SWT.NONE);
		
		GridLayout gLayout = new GridLayout(2, false);
		gLayout.marginTop = -1;
		gLayout.marginHeight = 0;
		gLayout.marginBottom = 0;
		mainComp.setLayout(gLayout);
	
		this.statusLabel = new Label(mainComp, SWT.NONE);
		GridData gData = new GridData(SWT.BEGINNING, SWT.CENTER, true, true, 1, 1);
		gData.widthHint = 140;
		statusLabel.setLayoutData(gData);
		
		this.statusComp = new Canvas(mainComp, SWT.TRANSPARENT);
		statusComp.setBackgroundImage(disabledImg);
		// Draws whichever image update last set as background, at the canvas origin.
		statusComp.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				e.gc.drawImage(statusComp.getBackgroundImage(), 0, 0);
			}
		});
		gData = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		// Size hints come from the image getImage picks for the targetState current at creation
		// time.
		gData.widthHint = getImage().getImageData().width;
		gData.heightHint = getImage().getImageData().height;
		statusComp.setLayoutData(gData);
		
		createMenu();
		createUIRefreshJob();
		// Runs asynchronously on the display thread, after createControl has returned the
		// composite.
		safeUpdate(targetState);
		return mainComp;
	}
	
	private void createImages() {
		redImg = MPUDebugPlugin.getImageDescriptor("icons/red-light.png").createImage();
		orangeImg = MPUDebugPlugin.getImageDescriptor("icons/orange-light.png").createImage();
		greenImg = MPUDebugPlugin.getImageDescriptor("icons/green-light.png").createImage();
		disabledImg = MPUDebugPlugin.getImageDescriptor("icons/gray-light.png").createImage();
	}
	
	private void createUIRefreshJob() {
		this.uiRefresh = new UIRefreshJob();
		// Polling starts with a 1.5 s first delay only when "widget_state" is true. Otherwise
		// update shows "Stopped", because shouldSchedule returns false.
		if(MPUDebugPlugin.getDefault().getPreferenceStore().getBoolean("widget_state")) {
			this.uiRefresh.start(1500);
		}
	}
	
	/**
	 * Schedules the job at once and flips the radios so only Stop is enabled. The Start item calls
	 * it directly and also sets the preference, whose change event reaches propertyChange, which
	 * calls it as well.
	 */
	private void doStart() {
		this.uiRefresh.start();
		startItem.setEnabled(false);
		startItem.setSelection(true);
		stopItem.setEnabled(true);
		stopItem.setSelection(false);
	}
	
	private void createMenu() {
		// The radios mirror "widget_state": when polling is on, Start is selected but disabled and
		// Stop is enabled.
		boolean state = MPUDebugPlugin.getDefault().getPreferenceStore().getBoolean("widget_state");
		Menu menu = new Menu(this.statusLabel);
		
		this.startItem = new MenuItem(menu, SWT.RADIO);
		this.stopItem = new MenuItem(menu, SWT.RADIO);
		new MenuItem(menu, SWT.SEPARATOR);
		MenuItem prefsItem = new MenuItem(menu, SWT.PUSH);
		this.copyItem = new MenuItem(menu, SWT.PUSH);
		this.openItem = new MenuItem(menu, SWT.PUSH);
		
		startItem.setText("&Start");
		stopItem.setText("S&top");
		prefsItem.setText("&Preferences...");
		copyItem.setText("&Copy Address");
		openItem.setText("Open Serial &Console");
		
		startItem.setEnabled(!state);
		startItem.setSelection(state);
		stopItem.setEnabled(state);
		stopItem.setSelection(!state);
		// Starts disabled; update enables it once inetAddr is non-empty.
		copyItem.setEnabled(false);
		
		statusLabel.setMenu(menu);
		
		startItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MPUDebugPlugin.getDefault().getPreferenceStore().setValue("widget_state", true);
				doStart();
			}
		});
		stopItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MPUDebugPlugin.getDefault().getPreferenceStore().setValue("widget_state", false);
				doStop();
			}
		});
		prefsItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Opens the status preference page by id. A null dialog leads to an error message
				// naming the manual menu path.
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(getWorkbenchWindow().getShell(),
						"com.st.stm32ide.mpu.debug.status.pref", null, null);
				if (dialog != null) {
					dialog.open();
				} else {
					MessageDialog.openError(getWorkbenchWindow().getShell(), "Error...",
							"An error uccured, unable to open the preferences...\n\nTry access it manually through the menu: Windows > Preferences > System Worbench > Target Status");
				}
			}
		});
		copyItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Clipboard clip = new Clipboard(e.display);
				// Puts inetAddr on the clipboard as plain text. When no address was reachable,
				// this can be several addresses joined by " | ".
				clip.setContents(new Object[] {inetAddr}, new Transfer[] {TextTransfer.getInstance()});
				clip.dispose();
			}
		});
		openItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Goes through the command service, so executeWithChecks applies the command's
				// enablement and handler checks. Failures are only logged.
				ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);
				Command command = service.getCommand("com.st.stm32ide.mpu.debug.connectconsole");
				if ( command != null ) {
					try {
						command.executeWithChecks(new ExecutionEvent());
					} catch (ExecutionException | NotDefinedException | NotEnabledException | NotHandledException e) {
						MPUDebugPlugin.logException(e) ;
					} 
				}
			}
		});
	}

	/**
	 * Touches widgets, so it must run on the display thread; safeUpdate arranges this, while
	 * doStop calls it directly. The image and label come from the targetState field through
	 * getImage and getLabel.
	 */
	private void update(int state) {	
		//avoid "widget is disposed" exceptions
		if (this.statusComp.isDisposed() ) return; 
		
		// When polling is stopped, the label and light turn grey. labelIndex is reset so rotation
		// restarts at the first line when polling resumes.
		if (!this.uiRefresh.shouldSchedule()) {
			this.statusLabel.setText("Stopped");
			this.statusLabel.setForeground(this.statusLabel.getDisplay().getSystemColor(SWT.COLOR_GRAY));
			this.statusComp.setBackgroundImage(disabledImg);
			this.labelIndex = 0;
		} else {
			this.statusLabel.setForeground(this.statusLabel.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
			this.statusComp.setBackgroundImage(getImage());
			String labelContent = getLabel();
			statusLabel.setText(labelContent);
			statusLabel.setToolTipText(labelContent);
		}
	
		// Open Serial Console is enabled only with the green light: plugged, idle and not
		// unreachable.
		if (statusComp.getBackgroundImage() == greenImg)
			openItem.setEnabled(true);
		else
			openItem.setEnabled(false);
		
		if (inetAddr != null && !inetAddr.isEmpty())
			copyItem.setEnabled(true);
		else
			copyItem.setEnabled(false);
		
		// Relayout, because the label text and the image may have changed size.
		statusComp.getParent().layout();
		
	}
	
	/**
	 * Flags 16 and 64 take precedence and give orange. Otherwise a plugged target is green only if
	 * idle and not unreachable, and orange otherwise; an unplugged target is red. Example: 10
	 * (2|8) is green, 138 (10|128) is orange, 0 is red.
	 */
	private Image getImage() {
		if (IMPUTargetService.isStateFlag(this.targetState, 16) || IMPUTargetService.isStateFlag(this.targetState, 64)) {
			return orangeImg;
		} else if (IMPUTargetService.isStateFlag(this.targetState, 2)) {
			if (IMPUTargetService.isStateFlag(this.targetState, 8) && !IMPUTargetService.isStateFlag(this.targetState, 128)) {
				return greenImg;
			} else {
				return orangeImg;
			}
		} else {
			return redImg;
		}
	}
		
	private String extractIpFromOutput(String ouput) {
		Matcher m = ipPattern.matcher(ouput);
		Matcher m2 = ipPattern.matcher(ouput);
		StringBuilder sb = new StringBuilder();
		HashSet<String> ips = new HashSet<String>();
		HashSet<String> ips2 = new HashSet<String>();
		
		boolean ReachableIp = false;
		while(m.find()) {
			if(!ips.contains(m.group())){
				String strIp=m.group().replaceAll("addr:", "");
				//but return just the first working one
				if(!(strIp.equals(LOCALHOST))){
				if(RemoteUtil.isReachable(strIp)){
					ReachableIp=true;
					sb.append(strIp);
					break;
				}
				}
			}
		}
		//if nothing return the old loop ips
		if(!ReachableIp){
			boolean first = true;
		while (m2.find()) {
			if(!ips2.contains(m2.group())&&ReachableIp==false){
				String strIp = m2.group().replaceAll("addr:", "");
				if(!(strIp.equals(LOCALHOST))){
				ips2.add(m2.group());
				if(!first)
					sb.append(" | ");
				sb.append(strIp);
				first = false;
				}
			}
		}
		}
		
		return sb.toString();
	}

	/**
	 * Fills up to LABELS_COUNT lines in priority order. Flags 16 or 64 give one line; a plugged
	 * target gives status, then device, then address, then a warning. Example: idle with a port
	 * and an address fills 3 lines, so i becomes 2. Calls with labelIndex 0, 1 and 2 show status,
	 * device and address; labelIndex is then 3, which exceeds i, so the next call shows status and
	 * sets 1.
	 */
	private String getLabel() {
		String[] pool = new String[LABELS_COUNT];
		
		int i = 0;
		
		if (IMPUTargetService.isStateFlag(this.targetState, 16)) {
			pool[i++] = "Serial console in use";
		} else if (IMPUTargetService.isStateFlag(this.targetState, 64)) {
			pool[i++] = "Launch on-going";
		} else if (IMPUTargetService.isStateFlag(this.targetState, 2)) {
			if (IMPUTargetService.isStateFlag(this.targetState, 8)) {
				pool[i++] = "Status: idle";
			} else if (IMPUTargetService.isStateFlag(this.targetState, 32)) {
				pool[i++] = "Status: uboot prompt";
			} else {
				pool[i++] = "Status: busy";
			}
			if (this.portName != null)
				pool[i++] = "Device: " + portName;
			if (IMPUTargetService.isStateFlag(this.targetState, 4)) {
				pool[i++] = "Addr: " + inetAddr ;
				if (IMPUTargetService.isStateFlag(this.targetState, 128)) {
					if (IMPUTargetService.isStateFlag(this.targetState, 256))
						pool[i++] = "check host usb0 cfg!";
					else
						pool[i++] = "No IP access!";
				}
			}
		} else {
			pool[i++] = "Status: offline";
		}
		// Every branch fills at least one line, so i is at least 0 here and indexes the last line
		// filled. At most four lines fit, matching the array size.
		i--;
		if (i < this.labelIndex) {
			labelIndex = 1;
			return pool[0];
		}
		String lbl = pool[Math.min(i, this.labelIndex)];
		this.labelIndex = (this.labelIndex+1) % LABELS_COUNT;
		return lbl;
	}
	
	/**
	 * Removes the listeners added in createControl, disposes the four SWT images from
	 * createImages, which SWT does not free by itself, and stops the job. The null checks cover
	 * dispose running before createControl.
	 */
	@Override
	public void dispose() {
		MPUDebugPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
		DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(this);
		if (this.redImg != null)
			this.redImg.dispose();
		if (this.orangeImg != null)
			this.orangeImg.dispose();
		if (this.greenImg != null)
			this.greenImg.dispose();
		if (this.disabledImg != null)
			this.disabledImg.dispose();
		if (this.uiRefresh != null)
			this.uiRefresh.stop();
		super.dispose();
	}
	
	/**
	 * System job, hidden from the progress UI, that reschedules itself after each run. It works on
	 * the copies newState, newPortName and newInetAddr, then commits them to the outer fields. The
	 * service is looked up once when the job is created and may be null.
	 */
	class UIRefreshJob extends Job {
		
		private static final String UBOOT_KEY = "try 'help'";
		private boolean running = false;
		private Integer newState;
		private String newPortName;
		private String newInetAddr;
		private MPUTargetService service = (MPUTargetService) PlatformUI.getWorkbench().getService(IMPUTargetService.class);
		
		public UIRefreshJob() {
			super("Target Status Updater");
			setSystem(true);
		}
		
		/**
		 * Sets the running flag that update reads through shouldSchedule.
		 */
		public void start(int t) {
			running = true;
			schedule(t);
		}
		
		public void stop() {
			running = false;
			cancel();
		}
		
		public void start() {
			start(0);
		}
		
		public boolean shouldSchedule() {
			return this.running;
		}
		
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				
				// Starts from the last committed values, so anything a branch leaves untouched
				// keeps its value.
				newState = targetState;
				newPortName = portName;
				newInetAddr = inetAddr;
				
				// Any serial port counts as a device being present. With none, the state resets to
				// 0 and the port is cleared, while inetAddr is kept.
				if (SerialConsoleManager.getSerialPorts().length > 0) {
					debug("Device plug 1  targetState:"+Integer.toBinaryString(newState));
					// Clears 0x40 (launch) and 0x10 (console in use), which are derived afresh
					// below on every pass.
					newState = newState & ~0x40;
					newState = newState & ~0x10;
					debug("Device plug 2  "+Integer.toBinaryString(newState));
					
					// If the last committed state had an address, pings it and sets or clears
					// 0x80.
					if (IMPUTargetService.isStateFlag(targetState, 4)) {
						
							//ping the inetAddr
							if(! RemoteUtil.isReachable(newInetAddr)){
								newState = newState | 0x80;
							}else{
								newState = newState & ~0x80; // just in case
								debug("Device plug 4  "+Integer.toBinaryString(newState));
							}
					}
					
					// Priority order: a console connected on portName, then an ongoing launch,
					// else the ifconfig probe. Only the probe replaces newState wholesale.
					if (!SerialConsoleManager.getConnectedSerialConsoles(portName).isEmpty()) {
						// remote serial console in use
						newState = newState | 0x10;
						debug("Device plug 5  "+Integer.toBinaryString(newState));
					} else if (launchOngoing) {
						newState = newState | 0x40;
						debug("Device plug 6  "+Integer.toBinaryString(newState));
					} else {
						// if the command does not answer in time, show the target as plugged only
						Timer timer = new Timer();
						// Watchdog. If ifconfig has not returned within 700 ms, the timer thread
						// forces state 2 (plugged only), resets labelIndex and pushes a UI update,
						// while this run keeps waiting.
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								newState = 2;
								debug("Device plug 7  "+Integer.toBinaryString(newState));
								labelIndex = 0;
								safeUpdate(newState);
							}
						}, 700);
						SerialConsoleManager.SerialCommandResult ret = null;
						try {
							ret = SerialConsoleManager.sendDefaultCommand("ifconfig", false);
							timer.cancel();
							if (ret != null && ret.connection != null)
								newPortName = ret.connection.getAttribute("serial.portName");
							// Exit code 0 gives 10 (plugged 2 + idle 8). 4 is added when an
							// address was extracted, 128 when it is unreachable, and 256 when it
							// also equals USB_INET_ADDRESS. Example: a reachable address gives 14;
							// the unreachable USB address gives 398.
							if (ret != null && ret.exitCode == 0) {
								// plugged, not busy
								newState = 10;
								debug("Device plug 8  "+Integer.toBinaryString(newState));
								newInetAddr = extractIpFromOutput(ret.ouput);
								if (!newInetAddr.isEmpty()) {			
									newState = newState | 4;
									debug("Device plug 9  "+Integer.toBinaryString(newState));
								}
								if (!RemoteUtil.isReachable(newInetAddr)){
									newState = newState | 0x80;
									 debug("Device plug 9.1  "+Integer.toBinaryString(newState));
									if(newInetAddr.equals(IMPUDebugConstants.USB_INET_ADDRESS))
										newState = newState | 0x100;
									
								}
								else{
									debug("Device plug 9.2  "+Integer.toBinaryString(newState));
								}
							} else if (ret.ouput.contains(UBOOT_KEY)) {
								//uboot prompt: plugged
								debug("UBOOT detected");
								// A nonzero exit with the u-boot help text means plugged only.
								// With "widget_uboot" on, reset is sent to the target; otherwise
								// 0x20 is set so the label shows the u-boot prompt. Other nonzero
								// results keep newState from earlier in the pass.
								newState = 2;
								debug("Device plug 10  "+Integer.toBinaryString(newState));
								if (MPUDebugPlugin.getDefault().getPreferenceStore().getBoolean("widget_uboot")) {
									SerialConsoleManager.sendDefaultCommand("reset", false);
								} else {
									newState = newState | 0x20;
									debug("Device plug 11  "+Integer.toBinaryString(newState));
								}
							}
						} catch (SerialConsoleManager.SerialConsoleException e) {
							// Logs the error, deletes the lock file for the failed port, and falls
							// back to plugged only (2). Example: port /dev/ttyACM0 gives
							// /var/lock/LCK..ttyACM0.
							MPUDebugPlugin.logException(e);
							// remove lock file
							if (e.connection != null) {
								// This local shadows the outer portName field.
								String portName = e.connection.getAttribute("serial.portName");
								File lockFile = new File("/var/lock/LCK.."+(new File(portName).getName()));
								if (lockFile.isFile()) {
									lockFile.delete();
								}
							}
							newState = 2;
							debug("Device plug 12  "+Integer.toBinaryString(newState));
						} finally {
							timer.cancel();
						}
					}
				} else {
					debug("Device unplug");
					newState = 0;
					debug("Device plug 13  "+Integer.toBinaryString(newState));
					newPortName = null;
				}
							
		        // Pushes each value to the service only when it differs from the committed field
		        // or from the service's own value, so a service changed elsewhere is corrected on
		        // the next pass.
		        if (service != null ) {
			        if (targetState != newState || newState != service.getConnectedTargetState()) {
						service.setTargetState(newState);
						debug("Device plug 14  "+Integer.toBinaryString(newState));
					}
			        if (newPortName != null && (!newPortName.equals(portName) || !newPortName.equals(service.getConnectedTargetSerialPort())))
			        	service.setTargetSerialPort(newPortName);
			        if (newInetAddr != null && (!newInetAddr.equals(inetAddr) || !newInetAddr.equals(service.getConnectedTargetAddress())))
			        	service.setTargetAddr(newInetAddr);
		        }				        
				
				// Commits after the service update, then refreshes the UI with the committed
				// state.
				targetState = newState;
				debug("Device plug 15  "+Integer.toBinaryString(newState));
				inetAddr = newInetAddr;
				portName = newPortName;
				
				safeUpdate(targetState);
			} catch (IOException e) {
				MPUDebugPlugin.logException(e);
			}
			
			// This self-scheduling is what makes the job poll, at the interval current when the
			// run ends.
			schedule(rescheduleDelay);
			return Status.OK_STATUS;
		}
		
		/**
		 * Has an empty body, so the trace calls produce no output.
		 */
		private void debug(String string) {
		}
	}
	
	/**
	 * "widget_delay" arrives as a String of seconds and applies from the next schedule onward.
	 * "widget_state" is compared through toString, so a Boolean or a String value both work.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getProperty().equals("widget_delay")) {
			rescheduleDelay = Integer.parseInt((String)event.getNewValue()) * 1000;
		} else if (event.getProperty().equals("widget_state")) {
			Object eventObj = event.getNewValue();
			if (eventObj.toString().equals("true") ) {
				doStart();
			} else {
				doStop();
			}
		}
		
	}

	/**
	 * Posts update to the display thread, so the job and timer threads can call it. It returns
	 * silently when the window, shell or display is missing or disposed.
	 */
	private void safeUpdate(final int state) {
	    IWorkbenchWindow wW = getWorkbenchWindow();
		if (wW == null) return ; 
		Shell s = wW.getShell();
		if(s == null || s.isDisposed())	return ;
		 
		final Display d = s.getDisplay();
		
		if(d == null || d.isDisposed())	return ;
		
		d.asyncExec(new Runnable() {
			@Override
			public void run() {
				update(state);
			}
		});
	}	

	/**
	 * Cancels the job and flips the radios. It calls update directly rather than through
	 * safeUpdate, so it relies on being called on the display thread.
	 */
	private void doStop() {
		this.uiRefresh.stop();
		this.startItem.setEnabled(true);
		this.stopItem.setEnabled(false);
		this.stopItem.setSelection(true);
		this.startItem.setSelection(false);
		update(this.targetState);
	}

	@Override
	public void launchesRemoved(ILaunch[] launches) {
		//IGNORED
	}

	/**
	 * Only the first launch of each batch is examined.
	 */
	@Override
	public void launchesAdded(ILaunch[] launches) {
		if (launches.length > 0 && launches[0] instanceof MPUGdbLaunch) {
			this.launchOngoing = true;
		}
	}

	/**
	 * Any change event for an MPUGdbLaunch ends the on-going flag, as termination does below.
	 */
	@Override
	public void launchesChanged(ILaunch[] launches) {
		if (launches.length > 0 && launches[0] instanceof MPUGdbLaunch) {
			this.launchOngoing = false;
		}
	}


	@Override
	public void launchesTerminated(ILaunch[] launches) {
		if (launches.length > 0 && launches[0] instanceof MPUGdbLaunch) {
			this.launchOngoing = false;
		}
	}
}
