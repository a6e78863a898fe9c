/*
 * Runs a bundled loader shell script over a serial link as soon as it is constructed, and keeps
 * the script's exit code for later reading. The constructor reads the serial device from the
 * launch configuration and derives the binary's file name from the configured program name. It
 * then hands a /bin/sh command to MpuScriptExecutor. getResult only returns the code stored during
 * construction; it never reruns the script.
 */
package com.st.stm32ide.mpu.debug.img.load;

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

public class MPUImgLoadExecutor {


    /**
     * Exit code reported by MpuScriptExecutor. It is set once, inside the constructor.
     */
    int result;

    public MPUImgLoadExecutor(ILaunchConfiguration config) throws IOException, InterruptedException, CoreException, URISyntaxException {
    	String ProjectBinaryPath           = "";
    	String ProjectBinary               = "";
    	
    	String SerialLink                  = "";

    	List<String> LoadCommand;

    	String FinalCmd;

    	String DownloadScriptPath         = "";
    	SerialLink = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.serialDeviceLoader", "");
    	DownloadScriptPath = MPUDebugPlugin.getResourceLocation() + "/download_script/";
    	final IProject project = MCUGDBJtagDSFLaunchConfigurationDelegate.getProject(config);
    	ProjectBinary = ProjectBinary.concat( CDebugUtils.getProgramName(config));
    	// The program name is split on "/". For example, "Debug/app.elf" gives "app.elf" as the
    	// binary and "Debug" as the folder. A name with no slash has no second element and throws
    	// ArrayIndexOutOfBoundsException. Anything past the second segment is dropped, so "a/b/c"
    	// yields "b".
    	String[] ProjectBinarySplit = ProjectBinary.split("/");
    	ProjectBinary = ProjectBinarySplit[1];
    	ProjectBinaryPath = ProjectBinaryPath.concat(project.getLocation().toOSString() + "/" + ProjectBinarySplit[0] + "/");


    	LoadCommand = new ArrayList<>();
    	LoadCommand.add("/bin/sh");
    	LoadCommand.add("-c");
    	FinalCmd = DownloadScriptPath + "ImgLoader.sh ";
    	// The values are not pasted into the command text; they are referenced as quoted "$1" and
    	// "$2". With sh -c, the word after the command string ("sh") becomes $0, so the serial
    	// link becomes $1 and the binary name becomes $2. Spaces in either value therefore stay in
    	// one argument.
    	FinalCmd = FinalCmd.concat( " "  + "\"$1\"" + " "  + "\"$2\"");
    	LoadCommand.add(FinalCmd);
    	LoadCommand.add("sh");
    	LoadCommand.add(SerialLink);
    	LoadCommand.add(ProjectBinary);
    	MpuScriptExecutor LoadScriptExecutor = new MpuScriptExecutor(LoadCommand);
    	result = LoadScriptExecutor.getResult();

    }


    public int getResult(){
    	return result;
    }
}
