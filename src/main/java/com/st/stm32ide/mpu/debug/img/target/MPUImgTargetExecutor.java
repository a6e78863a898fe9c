/*
 * Checks the target's coprocessor state through serial or SSH when constructed, and stores the
 * resulting code for getResult. The executable's file name is passed along so the check can tell
 * whether that firmware is the one running. Transport selection matches the loader: serial only
 * without a network address, Ethernet whenever an address is set, and nothing otherwise.
 */
package com.st.stm32ide.mpu.debug.img.target;

import com.st.stm32ide.mpu.debug.MPUDebugPlugin;
import com.st.stm32ide.mpu.debug.img.MpuScriptExecutor;
import com.st.stm32ide.mpu.debug.remote.cmd.RemoteCommandSsh;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.debug.core.ILaunchConfiguration;

public class MPUImgTargetExecutor {


    int result;
    private String serial;
    private String inetAddr;
    private String exeName;

    public MPUImgTargetExecutor(ILaunchConfiguration config) throws Exception {
    	
    	serial = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.serialDeviceLoader", "");
    	inetAddr = config.getAttribute("org.eclipse.cdt.debug.gdbjtag.core.inetAddrLoader", "");
    	
    	// Only the last path element is kept; for example, "Debug/app.elf" becomes "app.elf", the
    	// form compared against the running firmware name.
    	exeName = new File(CDebugUtils.getProgramName(config)).getName();
    	
    	if (!serial.isEmpty() && inetAddr.isEmpty()) {
    		executeSerial();
    	} else if (!inetAddr.isEmpty()) {
    		executeEthernet();
    	}
    }

	private void executeEthernet() throws Exception {
		// Exit code: 1 unknown, 2 offline, 3 running, 4 running with this firmware
		String script = "/bin/bash -c \"STATE=$(cat /sys/class/remoteproc/remoteproc0/state); " +
	 "RET=1; " +
	 "echo 'remoteproc state is '\\$STATE; " +
	 "if [ \\\"\\$STATE\\\" == \\\"offline\\\" ]; then " +
	 "    echo 'Linux Target booted, M4 offline.'; " +
	 "    RET=2; " +
	 "else " +
	 "    if [ \\\"\\$STATE\\\" == \\\"running\\\" ]; then " +
	 "        RET=3; " +
     "        FIRMWARE=$(cat /sys/class/remoteproc/remoteproc0/firmware); " +
	 "        echo 'Linux Target booted, M4 running.'; " +
     "        if [ \\\"\\$FIRMWARE\\\" == \\\"\\$1\\\" ]; then " +
     "            RET=4; " +
	 "        fi; " +
	 "    fi; " +
	 "fi; " +
	 "exit \\$RET\" bash %s";
	    // The quoted name follows "bash", which becomes $0, so inside the script the name is $1.
	    // Variables are written as \$ so the outer remote shell leaves them for the inner bash to
	    // expand.
	    script = String.format(script, shellQuote(exeName));
	    RemoteCommandSsh cmd = new RemoteCommandSsh(inetAddr, script);
	    result = cmd.execute();
	}

	private void executeSerial() throws URISyntaxException,
			IOException, InterruptedException {
		List<String> TargetCommand;
		String TargetStatusScript = MPUDebugPlugin.getResourceLocation() + "/download_script/TargetStatusConsole.sh";
		
		TargetCommand = new ArrayList<>();
		TargetCommand.add("/bin/sh");
		TargetCommand.add("-c");
		// The serial device fills the first argument slot and the executable name the second, with
		// the -silent flag placed between them.
		TargetCommand.add(String.format("%s \"$1\" -silent \"$2\"",TargetStatusScript));
		TargetCommand.add("sh");
		TargetCommand.add(serial);
		TargetCommand.add(exeName);
		MpuScriptExecutor TargetScriptExecutor = new MpuScriptExecutor(TargetCommand);
		result = TargetScriptExecutor.getResult();
	}

	/**
	 * Same single-quote escaping as the loader: it closes the quotes, inserts an escaped quote and
	 * reopens.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}


    public int getResult(){
    	return result;
    }
}
