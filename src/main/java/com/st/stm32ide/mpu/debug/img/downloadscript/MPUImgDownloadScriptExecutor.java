/*
 * Sends the project's firmware binary to a target board, either over a serial device or over the
 * network. The constructor reads the serial device, the network address, the project, the program
 * path and the remote destination folder, then picks one transfer. The serial path runs the
 * bundled ImgDownloadScript.sh through MpuScriptExecutor and keeps its numeric result. The network
 * path copies the binary into "<destDir>/lib/firmware", then copies the RemoteProc helper script
 * and README into destDir after converting their line endings. getResult returns -1 when neither
 * transfer ran.
 */
package com.st.stm32ide.mpu.debug.img.downloadscript;

import com.st.stm32ide.mpu.debug.MPUDebugPlugin;
import com.st.stm32ide.mpu.debug.img.MpuScriptExecutor;
import com.st.stm32ide.mpu.debug.remote.copy.RemoteCopyToTarget;
import com.st.stm32ide.mpu.debug.remote.util.RemoteUtil;
import com.st.stm32ide.mpu.ide.properties.RemoteSettings;

import fr.ac6.mcu.debug.launching.MCUGDBJtagDSFLaunchConfigurationDelegate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class MPUImgDownloadScriptExecutor {

	/**
	 * Both spellings of the project folder name are accepted, and they are tried in this order.
	 */
	private final static String[] REMOTEPROC = { "RemoteProc", "Remoteproc" };
	private final static String REMOTEPROC_SCRIPT = "fw_cortex_m4.sh";
	private final static String REMOTEPROC_README = "README";

	private String inetAddr;
	private String serial;
	private IProject project;
	/**
	 * -1 means no transfer has run. executeEthernet sets it to 0 and executeSerial sets it to the
	 * script's result.
	 */
	private int result = -1;
	private String destDir;
	private String exePath;

	public MPUImgDownloadScriptExecutor(ILaunchConfiguration config)
			throws IOException, InterruptedException, CoreException, URISyntaxException {

		serial = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.serialDeviceLoader", "");
		inetAddr = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.inetAddrLoader", "");

		project = MCUGDBJtagDSFLaunchConfigurationDelegate.getProject(config);

		exePath = CDebugUtils.getProgramName(config);

		destDir = RemoteSettings.getRemoteLocation(project);

		// Serial is used only when no network address is set. If both are set, the network wins.
		// If neither is set, nothing runs.
		if (!serial.isEmpty() && inetAddr.isEmpty())
			executeSerial();
		else if (!inetAddr.isEmpty())
			executeEthernet();

	}

	private void executeEthernet() throws CoreException, IOException {
		String destDirFirm = String.format("%s/lib/firmware", destDir);
		
		ArrayList<String> otherRes = new ArrayList<>();
		//
		// remoteproc folder
		//
		IFolder remoteProc = null;
		// The loop stops at the first spelling whose folder exists in the project.
		for(String rp: REMOTEPROC)
			if( (remoteProc = project.getFolder(rp))!=null && remoteProc.exists()){
				break;
			}
		if(remoteProc==null)
			throw new FileNotFoundException(String.format("Unable to locate '%s' in project '%s'",Arrays.toString(REMOTEPROC),project.getName()));
		
		// exePath is resolved relative to the project. The binary is required, while the README
		// and script are copied only if they are found.
		IResource binary = project.findMember(exePath);
		IResource readme = remoteProc.findMember(REMOTEPROC_README);
		IResource script = remoteProc.findMember(REMOTEPROC_SCRIPT);
		if(binary==null)
			throw new FileNotFoundException(String.format("Unable to locate '%s' in project '%s'",exePath,project.getName()));
		
		//
		// push readme and script if needed
		//
		if(script!=null){
			otherRes.add(script.getFullPath().toPortableString());
		} 
		if (readme!=null){
			otherRes.add(readme.getFullPath().toPortableString());
		}
		//
		// convert line endings of script and readme for linux
		//
		for(String p: otherRes)
			RemoteUtil.dos2unix(p);
		//
		// scp
		//
		RemoteCopyToTarget remoteCopy = new RemoteCopyToTarget(inetAddr,destDirFirm,binary.getFullPath().toPortableString());
		// The binary goes to the firmware folder under destDir, not to destDir itself.
		remoteCopy.execute();
		//
		// scp
		//
		remoteCopy = new RemoteCopyToTarget(inetAddr,destDir,otherRes.toArray(new String[otherRes.size()]));
		// This second copy runs even when neither the script nor the README was found, with an
		// empty file array.
		remoteCopy.execute();
		// This line is reached only if both copies returned without throwing.
		result = 0;
	}

	private void executeSerial() throws CoreException, URISyntaxException, IOException, InterruptedException {
		String downloadScriptPath = MPUDebugPlugin.getResourceLocation() + "/download_script/"; //$NON-NLS-1$
		String downloadScript = "ImgDownloadScript.sh"; //$NON-NLS-1$
		//
		// Binary
		//
		File projectBinary = new File(project.getLocation().toOSString(), exePath);
		//
		// Script
		//
		List<String> downloadCommand = new ArrayList<>();
		downloadCommand.add("/bin/sh"); //$NON-NLS-1$
		downloadCommand.add(downloadScriptPath + downloadScript);
		// Script argument order: serial device, binary folder with a trailing slash, binary name,
		// remote destination folder.
		downloadCommand.add(serial);
		downloadCommand.add(projectBinary.getParent() + "/"); //$NON-NLS-1$
		downloadCommand.add(projectBinary.getName());
		downloadCommand.add(destDir);
		MpuScriptExecutor downloadScriptExecutor = new MpuScriptExecutor(downloadCommand);
		result = downloadScriptExecutor.getResult();
	}

	public int getResult() {
		return result;
	}

}
