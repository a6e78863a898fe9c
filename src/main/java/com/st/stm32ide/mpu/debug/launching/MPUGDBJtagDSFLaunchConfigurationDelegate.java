/*
 * Prepares and starts MPU debug and run launches, first moving the firmware image to the target
 * and loading it before handing over to the inherited GDB/JTAG launch. preLaunchCheck checks the
 * serial device, asks to close any console already open on it, and checks that the target is
 * reachable and its state. It records the outcome in the instance fields preCheckState and
 * UserLoadImage. launch then reads UserLoadImage, so it depends on preLaunchCheck having run for
 * the same launch. The remaining methods are factories that return the MPU versions of the tab
 * group, GDB launch and OpenOCD script generator, resolver and interpreter, each creating a new
 * object per call.
 */
package com.st.stm32ide.mpu.debug.launching;

import com.st.stm32ide.mpu.debug.IMPUDebugConstants;
import com.st.stm32ide.mpu.debug.MPUDebugPlugin;
import com.st.stm32ide.mpu.debug.console.SerialConsoleManager;
import com.st.stm32ide.mpu.debug.img.download.MPUImgDownloadDurationExecutor;
import com.st.stm32ide.mpu.debug.img.downloadscript.MPUImgDownloadScriptExecutor;
import com.st.stm32ide.mpu.debug.img.loadscript.MPUImgLoadScriptExecutor;
import com.st.stm32ide.mpu.debug.img.target.MPUImgTargetExecutor;
import com.st.stm32ide.mpu.debug.openocd.engine.generator.MPUOpenOCDScriptGenerator;
import com.st.stm32ide.mpu.debug.openocd.engine.interpreter.MPUOpenOCDScriptInterpreter;
import com.st.stm32ide.mpu.debug.openocd.variables.MPUOpenOCDEnvironmentVariableResolver;
import com.st.stm32ide.mpu.debug.remote.util.RemoteUtil;
import com.st.stm32ide.mpu.debug.ui.MPUGDBJtagLaunchConfigurationTabGroup;

import fr.ac6.mcu.debug.launching.IMxUGDBJtagDSFLaunchConfigurationDelegate;
import fr.ac6.mcu.debug.launching.IMxUGdbLaunch;
import fr.ac6.mcu.debug.launching.MCUGDBJtagDSFLaunchConfigurationDelegate;
import fr.ac6.mcu.debug.openocd.engine.generator.IMxUOpenOCDScriptGenerator;
import fr.ac6.mcu.debug.openocd.engine.interpreter.IMxUOpenOCDScriptInterpreter;
import fr.ac6.mcu.debug.openocd.variables.IMxUOpenOCDEnvironmentVariableResolver;
import fr.ac6.mcu.debug.ui.IMxUGDBJtagLaunchConfigurationTabGroup;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.internal.core.DebugCoreMessages;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;

public class MPUGDBJtagDSFLaunchConfigurationDelegate
		extends MCUGDBJtagDSFLaunchConfigurationDelegate
		implements IMxUGDBJtagDSFLaunchConfigurationDelegate {

	/**
	 * Identifier that getLaunchConfigType looks up in the launch manager.
	 */
	private static final String LAUNCH_TYPE = "com.st.stm32ide.mpu.debug.config.launchConfigurationType";

	/**
	 * Estimated Image load duration in second
	 */
	private int loadDurationInSecond = 0;

	/**
	 * Pre-Check status
	 */
    protected boolean preCheckState = true;

    /**
     * Reset to true on each check and set false only when the target executor returns 4 and the
     * user chooses the running firmware; launch ANDs it with the configuration's load-image flag.
     */
    private boolean UserLoadImage = true;


	public ILaunchConfigurationType getLaunchConfigType() {
		return getLaunchManager().getLaunchConfigurationType(LAUNCH_TYPE);
	}

	public IMxUGDBJtagLaunchConfigurationTabGroup getGDBJtagLaunchConfigurationTabGroup() {
		return new MPUGDBJtagLaunchConfigurationTabGroup();
	}

	/**
	 * The MPUGdbLaunch returned here is what saves the OpenOCD port number before and after the
	 * OpenOCD process is started.
	 */
	public IMxUGdbLaunch createIGdbLaunch( ILaunchConfiguration configuration, String mode, ISourceLocator locator) throws CoreException {

		return new MPUGdbLaunch(configuration, mode, locator);
	}

	@Override
	public boolean preLaunchCheck(ILaunchConfiguration config, String mode, IProgressMonitor monitor) throws CoreException {
		// When the inherited check fails, the method returns before the two fields below are
		// reset.
		if(!super.preLaunchCheck(config, mode, monitor))
			return false;

		boolean isLoadImage = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.loadImage", true);
		boolean isLoadImageEngineerMode = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.loadImageThruSerialDevice", IMPUDebugConstants.DEFAULT_LOAD_IMAGE_MODE.isLoadImageThruSerialDevice());
		// Both fields are reset so that answers from an earlier check do not carry over into this
		// one.
		preCheckState = true;
		UserLoadImage = true;
		// The sub-monitor takes 10 ticks of the parent; the worked calls of 2, 3 and 5 add up to
		// those 10.
		final IProgressMonitor preLaunchCheckMonitor = new SubProgressMonitor(monitor, 10, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
		preLaunchCheckMonitor.beginTask(DebugCoreMessages.LaunchConfiguration_8, 10);
		preLaunchCheckMonitor.subTask("\nChecking Serial Device");
		preLaunchCheckMonitor.worked(2);

		// The device and target checks run only for a non-engineering image load; in every other
		// case the method returns true.
		if(isLoadImage && !isLoadImageEngineerMode)
		{
			final String serialDevicePortName = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.serialDeviceLoader", "");
			// check if the configured serial device is available
			try {
				// A missing port always aborts this launch, because the dialog is posted
				// asynchronously and false is returned at once. If exactly one port exists and the
				// user accepts it, the configuration is saved with that port and a fresh launch is
				// started; for example, a configured port absent from a list holding only one port
				// name leads to a relaunch on that port. An IOException from the port listing is
				// only logged and the checks go on.
				if(! Arrays.asList(SerialConsoleManager.getSerialPorts()).contains(serialDevicePortName)) {
					Display.getDefault().asyncExec(new Runnable(){
						@Override
						public void run(){
							try {
								String[] serials = SerialConsoleManager.getSerialPorts();
								// No ports gives an error, one port offers a replacement, and more
								// than one asks the user to edit the configuration.
								if (serials.length <= 0)
									MessageDialog.openError(MPUDebugPlugin.getShell(), "Error...",
											String.format("The selected serial device '%s' is not available anymore, and no serial device is plugged in, aborting launch...",
													serialDevicePortName));
								else if(serials.length == 1) {
									try {
										if (MessageDialog.openQuestion(MPUDebugPlugin.getShell(),  "Update required...",
												String.format("The selected serial device '%s' is not available anymore, would you like to replace it by '%s'?",
														serialDevicePortName, serials[0]))) {
											final ILaunchConfigurationWorkingCopy configWC = config.getWorkingCopy();
											configWC.setAttribute("org.eclipse.cdt.debug.gdbjtag.core.serialDeviceLoader", serials[0]);
											ILaunchConfiguration newConfig = configWC.doSave();
											DebugUITools.launch(newConfig, mode);
										}
									} catch (CoreException e) {
										MPUDebugPlugin.logException(e);
									}
								}else {
									MessageDialog.openError(MPUDebugPlugin.getShell(),  "Launch aborted...",
											String.format("The selected serial device '%s' is not available anymore, please update the Debug configuration.",
													serialDevicePortName));
								}
							} catch (IOException e) {
								MPUDebugPlugin.logException(e);
							} 
						}
					});
					return false;
				}
			} catch (IOException e1) {
				MPUDebugPlugin.logException(e1);
			}

			// Check if console available
			preLaunchCheckMonitor.subTask("\nChecking Console");
			preLaunchCheckMonitor.worked(3);
			// syncExec blocks until the user answers, so preCheckState is settled before it is
			// tested below; accepting removes every console connected to the port.
			if (!serialDevicePortName.isEmpty()) {
	    		ConsolePlugin plugin = ConsolePlugin.getDefault();
	    		final IConsoleManager conMan = plugin.getConsoleManager();
	    		final List<IConsole> serialConsoles = SerialConsoleManager.getConnectedSerialConsoles(serialDevicePortName);
	    		if(serialConsoles.size() > 0)
	    			Display.getDefault().syncExec(new Runnable(){
	    				@Override
	    				public void run() {
	    					if(MessageDialog.openQuestion(MPUDebugPlugin.getShell(), "Close active console...",
	    							"A console is already opened on the selected device, and debug initialization requires to access the device.\n\nDo you agree to close the active console?"))
	    					{
	    						conMan.removeConsoles(serialConsoles.toArray(new IConsole[serialConsoles.size()]));
	    					} else
	    						preCheckState = false;
	    				}
	    			});
	    	}
			if (preCheckState) {

				try {
					preLaunchCheckMonitor.subTask("\nChecking Target status");
					preLaunchCheckMonitor.worked(5);
					String inetAddr = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.inetAddrLoader", "");
					// An empty address skips the reachability test and goes straight to the target
					// executor.
					if(!inetAddr.isEmpty() && ! RemoteUtil.isReachable(inetAddr))
					{
						Display.getDefault().syncExec(new Runnable(){
							@Override
							public void run() {
								// For the Ethernet-over-USB address the dialog gets a second
								// button, and a result of 1 (that button) opens the workbench
								// help.
								if (inetAddr.equals(IMPUDebugConstants.USB_INET_ADDRESS)) {
									MessageDialog dialog = new MessageDialog(MPUDebugPlugin.getShell(), "Error...", null,
											String.format("Configured inet address '%s' is not reachable...\n\nIt seems to be an Ethernet-over-USB connection, please Check its Network SetUp. ", inetAddr), MessageDialog.ERROR, new String[] { "OK", "Help > MPU > Tips" }, 0);
									int result = dialog.open();
									System.out.println(result);
									if (result == 1)
										PlatformUI.getWorkbench().getHelpSystem().displayHelp();
								} else
									MessageDialog.openError(MPUDebugPlugin.getShell(), "Error...",
											String.format("Configured inet address '%s' is not reachable...\n\nPlease update corresponding Debug Configuration. ", inetAddr));
								preCheckState = false;
							}
						});
					}else {
						MPUImgTargetExecutor ImgTargetExecutor = new MPUImgTargetExecutor(config);
						// A result of 0 shows the not-booted error, clears preCheckState and opens
						// the serial console; 4 asks whether to reuse the running firmware. The
						// trailing else belongs to the 4 test only, so every other code, 0
						// included, leaves UserLoadImage true.
						int returnCode = ImgTargetExecutor.getResult();
						if(returnCode == 0) {
							Display.getDefault().syncExec(new Runnable(){@Override
							public void run() {
								MessageDialog.openError(MPUDebugPlugin.getShell(), "Error...",
										String.format("Linux on %s seems not booted ...\n\nPlease reboot it and check Console connection.", serialDevicePortName));
								preCheckState = false;
							}});

							openSerialConsole(config);
						}
						if(returnCode == 4) {
							Display.getDefault().syncExec(new Runnable() {

								@Override
								public void run() {
									if(MessageDialog.openQuestion(MPUDebugPlugin.getShell(), "Use running firmware...",
											"This binary firmware is already running on the selected device.\n\nDo you agree to use this running one ?"))
										UserLoadImage = false;
									else UserLoadImage =true;

								}
							});
						}
						else UserLoadImage = true;

					}
				} catch (Exception e) {
					// Any exception in these target checks is only logged, and preCheckState keeps
					// whatever value it had reached.
					MPUDebugPlugin.logException(e);
				}
			}
		}
		return preCheckState;
	}

	@Override
	public void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {

		boolean isConfigLoadImage = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.loadImage", true);
		boolean isLoadImage = 	isConfigLoadImage	&&	UserLoadImage;	// isConfigLoadImage means "Load Image" option => User can opt to run the image without re-flashing it.

		boolean isLoadImageEngineerMode = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.loadImageThruSerialDevice", IMPUDebugConstants.DEFAULT_LOAD_IMAGE_MODE.isLoadImageThruSerialDevice());
		final String serialDevicePortName = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.serialDeviceLoader", "");
		String serialConnectionName = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.connectionSelected", "");
		String ProjectBinaryPath = "" ;
		boolean loadFailed = false;
		String loadFailedMsg = "Debug launch failed";
		final IProgressMonitor launchMonitor = new SubProgressMonitor(monitor, 10, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
		launchMonitor.beginTask(DebugCoreMessages.LaunchConfiguration_2, 10);
		launchMonitor.subTask("\nChecking links to the target\n");
		// The connection name appears only in progress and error text, so an empty value is
		// replaced by a display default.
		if (serialConnectionName.isEmpty())
			serialConnectionName = "MPU Serial";
		IProject project = MCUGDBJtagDSFLaunchConfigurationDelegate.getProject(config);
		ProjectBinaryPath = ProjectBinaryPath.concat(project.getLocation().toOSString()+"/"+ CDebugUtils.getProgramName(config));

		// The transfer and load run only when the image is to be loaded, the user did not choose
		// the running firmware, and engineering mode is off.
		if(isLoadImage && !isLoadImageEngineerMode)
		{
			try {
				// If the duration executor throws, the exception is logged and
				// loadDurationInSecond keeps its earlier value, which then picks the wording of
				// the messages that follow.
				MPUImgDownloadDurationExecutor ImgDownloadDurationExecutor = new MPUImgDownloadDurationExecutor(config);
				loadDurationInSecond=ImgDownloadDurationExecutor.getDurationInSecond();
				if (loadDurationInSecond != 0)
					launchMonitor.subTask("    Estimated Download time is around " + loadDurationInSecond+ " seconds. \n"
							+CDebugUtils.getProgramName(config)+ "   thru Serial Link "
							+"\""+serialConnectionName+ "\" ("+serialDevicePortName+")"+"...\n") ;
				else
					launchMonitor.subTask("\n"+CDebugUtils.getProgramName(config)+" thru Network (eth0) ..."+"\n") ;
			} catch (IOException | CoreException | InterruptedException | URISyntaxException e) {
				MPUDebugPlugin.logException(e);
			}

			try {
				if (loadDurationInSecond != 0)
					launchMonitor.subTask("      Transfering via Serial Link files:" +
							"   README, \nfw_cortex_m4.sh " +
							" and "+ " "+ CDebugUtils.getProgramName(config)	);
				else
					launchMonitor.subTask("      Transfering via Ethernet files:" +
							"   README, \nfw_cortex_m4.sh " +
							" and "+" "+ CDebugUtils.getProgramName(config)	);
				// The load script runs only after the download script returns 0; a nonzero result
				// from either one sets loadFailed together with its own message.
				MPUImgDownloadScriptExecutor ImgDownloadScriptExecutor = new MPUImgDownloadScriptExecutor(config);
				if(ImgDownloadScriptExecutor.getResult() != 0) {
					loadFailedMsg = "Transfer has failed, please :\n     1. check your physical connection  "
							+"\n     2. make sure that your target is booted in Flash Memory boot mode "
							+"\n\n   > you can open a Console View for this... AND CLOSE IT BEFORE TRYING AGAIN !"
							+" \n\nDouble check that there is no Console View CONNECTED onto \n"+serialConnectionName+"\" !\n" ;
					loadFailed = true;
				}else{
					launchMonitor.subTask("\nLoading firmware to Cortex-M via fw_cortex_m4.sh ...\n");
					MPUImgLoadScriptExecutor ImgLoadScriptExecutor = new MPUImgLoadScriptExecutor(config);
					if(ImgLoadScriptExecutor.getResult() != 0) {
						loadFailedMsg = "Firmware remoteproc load failed !";
						loadFailed = true;
					}
				}

				// In run mode no debug session is started. After a successful load the console is
				// opened and this thread waits 3 seconds before returning; a failed one ends in its error below.
				if(!loadFailed && mode.contentEquals("run")) {
					launchMonitor.subTask("\n\t\t\t\tFirmware is running !\n");
					openSerialConsole(config);
					Thread.sleep(3000);
					return;
				}
			} catch (Exception e) {
				// Any exception here, including an interruption of the three-second sleep, is
				// logged and counted as a failed load.
				MPUDebugPlugin.logException(e);
				loadFailed = true;
			}
		}

			// Engineering mode always reaches the debug session. Otherwise a transfer failure,
			// or a transfer that threw, skips it.
			if(!loadFailed || isLoadImageEngineerMode)
			{
				// Run mode reaches this point only with engineering mode on or with no image load
				// performed. The debug session is still started before the error below is thrown.
				if(mode.contentEquals("run")) {
					loadFailedMsg = "\"Run As\" not supported in Engineering Mode.";
					loadFailed = true;
				}

				super.launch(config, mode, launch, monitor);
				// The console is opened when the configuration asks for an image load outside
				// engineering mode, even if the user chose the running firmware.
				if(isConfigLoadImage && !isLoadImageEngineerMode)
					openSerialConsole(config);

			}
			// Every failure path ends here as a CoreException carrying the plugin id and the
			// message chosen above.
			if(loadFailed)
				throw new CoreException(new Status(IStatus.ERROR, "com.st.stm32ide.mpu.debug",loadFailedMsg));
	}

	/**
	 * The console is opened on the UI thread with asyncExec, so the caller returns without
	 * waiting; both the not-booted branch of the check and launch use it.
	 */
	public void openSerialConsole(final ILaunchConfiguration config)
	{
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				SerialConsoleManager.openSerialConsole(config);
			}
		});
	}

	public IMxUOpenOCDScriptGenerator getOpenOCDScriptGenerator(ILaunchConfiguration config) {

		return new MPUOpenOCDScriptGenerator(config);
	}

	public IMxUOpenOCDEnvironmentVariableResolver getOpenOCDEnvironmentVariableResolver() {
		return new MPUOpenOCDEnvironmentVariableResolver();
	}

	public IMxUOpenOCDScriptInterpreter getOpenOCDScriptInterpreter( ILaunchConfiguration launchConfig, File openOCDScriptFile) {
		return new MPUOpenOCDScriptInterpreter(launchConfig, openOCDScriptFile);
	}

}
