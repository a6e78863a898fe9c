/*
 * Static helpers for reaching the debug target: a ping reachability check, lookup or creation of
 * the single RSE SSH host entry named MPU_IHOST_NAME, and in-place conversion of a text file's
 * line endings to LF. When an entry with that name is found, getHost repoints it at the given
 * address, so callers passing different addresses share and change the same entry.
 */
package com.st.stm32ide.mpu.debug.remote.util;

import com.st.stm32ide.mpu.debug.MPUDebugPlugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.rse.core.IRSECoreRegistry;
import org.eclipse.rse.core.IRSESystemType;
import org.eclipse.rse.core.RSECorePlugin;
import org.eclipse.rse.core.model.IHost;
import org.eclipse.rse.core.model.ISystemRegistry;

public abstract class RemoteUtil {

	public static String MPU_IHOST_NAME = "MPU Target";

	/**
	 * Runs one ping with the OS-specific count flag and waits up to 500 ms; if that fails, it
	 * kills the process and tries once more, so the worst case is about one second. A ping still
	 * running after its wait, a nonzero exit code or an exception all give false.
	 */
	public static boolean isReachable(String ip) {
		String cmd;
		if (Platform.getOS().equals(Platform.OS_WIN32))
			cmd = "ping -n 1 " + ip;
		else
			cmd = "ping -c 1 " + ip;
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			boolean ret = (p.waitFor(500, TimeUnit.MILLISECONDS) && p.exitValue() == 0);
			// try one retry
			if (!ret) {
				p.destroy();
				p = Runtime.getRuntime().exec(cmd);
				ret = (p.waitFor(500, TimeUnit.MILLISECONDS) && p.exitValue() == 0);
			}
			// A ping still waiting for its answer ends here
			p.destroy();
			return ret;
		} catch (IOException | InterruptedException e) {
			MPUDebugPlugin.logException(e);
		}
		return false;
	}

	/**
	 * Matches the host entry by name, not by address. With doCreation false, the result is null
	 * when no entry has that name.
	 */
	public static IHost getHost(String inetAddr, boolean doCreation) throws Exception {
		IHost host = null;
		ISystemRegistry rseSysReg = RSECorePlugin.getTheSystemRegistry();
		IRSECoreRegistry rseCoreReg = RSECorePlugin.getTheCoreRegistry();
		IRSESystemType sysType = rseCoreReg.getSystemTypeById("org.eclipse.rse.systemtype.ssh");
		// search if already present
		for (IHost h : rseSysReg.getHosts()) {
			if (h.getName().equals(MPU_IHOST_NAME)) {
				h.setHostName(inetAddr);
				host = h;
				break;
			}
		}
		if (host == null && doCreation) {
			host = rseSysReg.createHost(sysType, MPU_IHOST_NAME, inetAddr, null);
		}
		return host;
	}

	/**
	 * Reads the file from the workspace location or the plain path, and rewrites it as UTF-8 with
	 * each line ending in a single LF. For example, "a\r\nb" becomes "a\nb\n", so a last line
	 * without a terminator gains one.
	 */
	public static void dos2unix(String path) throws IOException {
		IResource r = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
		Path nioPath;
		if (r != null) {
			nioPath = r.getLocation().toFile().toPath();
		} else {
			nioPath = new File(path).toPath();
		}
		List<String> lines = Files.readAllLines(nioPath);
		BufferedWriter br = new BufferedWriter(new FileWriter(nioPath.toFile(), StandardCharsets.UTF_8));
		for(String l : lines) {
			br.write(l);
			br.write('\n');
		}
		br.flush();
		br.close();
	}

}
