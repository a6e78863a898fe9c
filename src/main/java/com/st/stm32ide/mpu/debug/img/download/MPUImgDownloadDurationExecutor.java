/*
 * Works out how long an image download over a serial link should take, using a bundled shell
 * script. The constructor does all the work. It reads the launch configuration, splits the program
 * name into a build folder and a binary name, and runs the script through MpuScriptExecutor. It
 * then keeps the script's numeric result for getDurationInSecond.
 */
package com.st.stm32ide.mpu.debug.img.download;

import com.st.stm32ide.mpu.debug.MPUDebugPlugin;
import com.st.stm32ide.mpu.debug.img.MpuScriptExecutor;

import fr.ac6.mcu.debug.launching.MCUGDBJtagDSFLaunchConfigurationDelegate;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class MPUImgDownloadDurationExecutor {

	/**
	 * Holds the script's numeric result, read as seconds. It stays 0 when the constructor returns
	 * early.
	 */
	int DurationInSecond;
	
	public MPUImgDownloadDurationExecutor (ILaunchConfiguration config) throws IOException, InterruptedException, CoreException, URISyntaxException {

        String ProjectBinaryPath = "";
        String ProjectBinary = "";
        
        String DownloadDurationScriptPath = MPUDebugPlugin.getResourceLocation() + "/download_script/";
        String DownloadDurationScript = "ImgDownloadDuration.sh";
        String SerialLink = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.serialDeviceLoader", "");
		
        String inetAddr = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.inetAddrLoader", "");
		// A network address means the download is not serial, so no script runs and the duration
		// stays 0.
		if (!inetAddr.isEmpty())  return;
		
		IProject project = MCUGDBJtagDSFLaunchConfigurationDelegate.getProject(config);
		
		ProjectBinary = ProjectBinary.concat(CDebugUtils.getProgramName(config));
		// Example: the program name "Debug/app.elf" gives the binary "app.elf" and the path
		// "<project location>/Debug/". The name must contain a slash, otherwise reading index 1
		// throws ArrayIndexOutOfBoundsException.
		String[] ProjectBinarySplit = ProjectBinary.split("/");
		ProjectBinary = ProjectBinarySplit[1];
		ProjectBinaryPath = ProjectBinaryPath + project.getLocation().toOSString() + "/" + ProjectBinarySplit[0] + "/";
		
		List<String> DownloadDurationCommand = new ArrayList<String>();
		
		DownloadDurationCommand.add("/bin/sh");
		DownloadDurationCommand.add(DownloadDurationScriptPath+DownloadDurationScript);
		
		// The script takes its arguments in this order: binary folder, binary name, serial device.
		DownloadDurationCommand.add(ProjectBinaryPath);
		DownloadDurationCommand.add(ProjectBinary);
		DownloadDurationCommand.add(SerialLink);
		
		MpuScriptExecutor DurationScriptExecutor = new MpuScriptExecutor (DownloadDurationCommand);
		
		// The command's numeric result is used directly as the duration.
		DurationInSecond = DurationScriptExecutor.getResult();
	}
	
	public int getDurationInSecond() {
        return DurationInSecond;
    }
}
