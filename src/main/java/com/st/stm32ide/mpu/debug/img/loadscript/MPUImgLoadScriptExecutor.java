/*
 * Loads the deployed firmware on the target when constructed, and stores an exit code that
 * getResult returns. The constructor reads the serial and network settings and the project's
 * remote directory, then picks exactly one transport. Serial runs the bundled ImgLoaderScript.sh
 * locally through MpuScriptExecutor. Ethernet sends a remoteproc shell script over SSH that stops
 * the current firmware and starts the one in the remote directory. If neither setting is present,
 * nothing runs and the result stays 0.
 */
package com.st.stm32ide.mpu.debug.img.loadscript;

import com.st.stm32ide.mpu.debug.MPUDebugPlugin;
import com.st.stm32ide.mpu.debug.img.MpuScriptExecutor;
import com.st.stm32ide.mpu.debug.remote.cmd.RemoteCommandSsh;
import com.st.stm32ide.mpu.ide.properties.RemoteSettings;

import fr.ac6.mcu.debug.launching.MCUGDBJtagDSFLaunchConfigurationDelegate;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public class MPUImgLoadScriptExecutor {


    /**
     * Exit code of whichever transport ran. It is 0 when no transport was selected.
     */
    int result;
    private String serial;
    private String inetAddr;
    private String destDir;

    public MPUImgLoadScriptExecutor(ILaunchConfiguration config) throws Exception {
    	
    	serial = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.serialDeviceLoader", "");
    	inetAddr = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.inetAddrLoader", "");
    	
    	final IProject project = MCUGDBJtagDSFLaunchConfigurationDelegate.getProject(config);
    	// The remote directory is read before branching because both transports use it: serial
    	// passes it as an argument, and Ethernet changes into it.
    	destDir = RemoteSettings.getRemoteLocation(project); 
    	
    	// Serial is used only when the network address is empty; a non-empty address always
    	// selects Ethernet, even if a serial device is also set.
    	if (!serial.isEmpty() && inetAddr.isEmpty()) {
    		executeSerial(config);
    	} else if (!inetAddr.isEmpty()) {
    		executeEthernet();
    	}
    }

	private void executeEthernet() throws Exception {
		// Stop the running remote firmware, then start the one deployed in the remote directory
		String script = "STATE=$(cat /sys/class/remoteproc/remoteproc0/state) ; echo remoteproc state is $STATE ; if [ \"$STATE\" == \"running\" ] ; then " +
			    "   REMOTE_FIRMWARE=$(cat /sys/class/remoteproc/remoteproc0/firmware | sed 's/.elf//') ; " +
			    "   echo loaded firmare is $REMOTE_FIRMWARE ; " +
			    "   if [ -f /usr/local/examples/$REMOTE_FIRMWARE/fw_cortex_m4.sh ] ; then " +
			    "      cd /usr/local/examples/$REMOTE_FIRMWARE/ ; ./fw_cortex_m4.sh stop ; " +
			    "   elif [ -f /usr/local/projects/$REMOTE_FIRMWARE/fw_cortex_m4.sh ] ; then " +
			    "      cd /usr/local/projects/$REMOTE_FIRMWARE/ ; ./fw_cortex_m4.sh stop ; " +
			    "   else " +
			    "      echo stop > /sys/class/remoteproc/remoteproc0/state ; " +
			    "   fi ;" +
			    "fi ; cd %s; " +
			    "if [ -f fw_cortex_m4.sh ] ; then " +
			    "    chmod +x fw_cortex_m4.sh; ./fw_cortex_m4.sh start ;" + 
			    "else " +
			    "    cd lib/firmware ;" +
			    "    FW_NAME=$(ls) ; " +
			    "    cp $FW_NAME /lib/firmware ; " +
			    "    echo -n $FW_NAME > /sys/class/remoteproc/remoteproc0/firmware ; " +
			    "    echo -n start > /sys/class/remoteproc/remoteproc0/state ; " + 
			    "fi ";
		// Only the remote directory fills the single %s placeholder. It is single-quoted so the
		// remote shell reads it as one word, including any spaces or quotes.
		script = String.format(script, shellQuote(destDir));
		RemoteCommandSsh cmd = new RemoteCommandSsh(inetAddr, script);
		result = cmd.execute();		
	}

	private void executeSerial(ILaunchConfiguration config) throws URISyntaxException,
			IOException, CoreException, InterruptedException {
		List<String> LoadCommand;
		String DownloadScriptPath = MPUDebugPlugin.getResourceLocation() + "/download_script/";
		String LoadScript         = "ImgLoaderScript.sh ";
		
		LoadCommand = new ArrayList<>();
		LoadCommand.add("/bin/sh");
		LoadCommand.add("-c");
		// The serial device and remote directory are passed as positional parameters $1 and $2,
		// after "sh" as $0, instead of being spliced into the command text.
		LoadCommand.add(DownloadScriptPath + LoadScript + "\"$1\" \"$2\"");
		LoadCommand.add("sh");
		LoadCommand.add(serial);
		LoadCommand.add(destDir);
		
		MpuScriptExecutor LoadScriptExecutor = new MpuScriptExecutor(LoadCommand);
		result = LoadScriptExecutor.getResult();		
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'', which closes the
	 * quoting, adds an escaped quote and reopens. For example, a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}


    public int getResult(){
    	return result;
    }
}
