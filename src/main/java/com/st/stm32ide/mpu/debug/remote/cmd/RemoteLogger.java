/*
 * Gives subclasses a timestamped, append-only log in the system temp directory, named after the
 * concrete class (subclass Foo writes Foo.log). addToLog opens the writer lazily, so it logs even
 * before startLog. endLog writes an end marker and closes the writer, and a later call reopens the
 * file and appends to it.
 */
package com.st.stm32ide.mpu.debug.remote.cmd;

import com.st.stm32ide.mpu.debug.MPUDebugPlugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class RemoteLogger {

	private BufferedWriter logWriter;

	protected void startLog() {
		addToLog("SESSION STARTS");
	}

	protected void addToLog(String line) {
		try {
			if (logWriter == null) {
				File tmpFile = new File(System.getProperty("java.io.tmpdir"), this.getClass().getSimpleName() + ".log");
				logWriter = new BufferedWriter(new FileWriter(tmpFile, true));
			}

			logWriter.write(String.format("[%s] : %s", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()), line));
			logWriter.newLine();
			// Flushing after each line keeps the file current even if endLog is never called.
			logWriter.flush();
		}
		catch (IOException e) {
			MPUDebugPlugin.logException(e);
		}
	}

	protected void endLog() {
		if (logWriter != null) {
			// The end marker must be written before close, while the writer is still open.
			addToLog("SESSION ENDS");
			try {
				logWriter.close();
				logWriter = null;
			}
			catch (IOException e) {
				MPUDebugPlugin.logException(e);
			}
		}
	}
}
