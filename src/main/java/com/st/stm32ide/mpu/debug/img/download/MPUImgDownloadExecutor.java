/*
 * Downloads the project's binary over a serial device by running the bundled ImgDownload.sh
 * script. The constructor does all the work. It builds the binary's folder and name from the
 * launch configuration, runs the script through MpuScriptExecutor, and keeps the numeric result
 * for getResult.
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

public class MPUImgDownloadExecutor {

	int result;
	
	public MPUImgDownloadExecutor (ILaunchConfiguration config) throws IOException, InterruptedException, CoreException, URISyntaxException {

        String ProjectBinaryPath = "";
        String ProjectBinary = "";
        // If no serial device is configured, this is an empty string and is still passed to the
        // script.
        String SerialLink = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.serialDeviceLoader", "");
        
        String DownloadScriptPath = MPUDebugPlugin.getResourceLocation() + "/download_script/";
        String DownloadScript = "ImgDownload.sh";

		IProject project = MCUGDBJtagDSFLaunchConfigurationDelegate.getProject(config);
		
		ProjectBinary = ProjectBinary.concat(CDebugUtils.getProgramName(config));
		// The program name must have the form "folder/binary", as in "Debug/app.elf". A name with
		// no slash throws ArrayIndexOutOfBoundsException.
		String[] ProjectBinarySplit = ProjectBinary.split("/");
		ProjectBinary = ProjectBinarySplit[1];
		ProjectBinaryPath = ProjectBinaryPath + project.getLocation().toOSString() + "/" + ProjectBinarySplit[0] + "/";
		
		List<String> DownloadCommand = new ArrayList<String>();
		
		DownloadCommand.add("/bin/sh");
		DownloadCommand.add(DownloadScriptPath+DownloadScript);
		
		// Unlike the duration script, this script takes the serial device first, then the binary
		// folder, then the binary name.
		DownloadCommand.add(SerialLink);
		DownloadCommand.add(ProjectBinaryPath);
		DownloadCommand.add(ProjectBinary);
		
		MpuScriptExecutor DownloadScriptExecutor = new MpuScriptExecutor (DownloadCommand);
		
		result = DownloadScriptExecutor.getResult();
		
	}
	
	public int getResult() {
        return result;
    }

}
