package com.st.stm32ide.common.utils.process;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Runs a command (program then arguments) and keeps its exit code and its standard output and
 * error as text.
 */
public class ProcessWrapper {

	private final List<String> command;
	private String stdOut = ""; //$NON-NLS-1$
	private String stdErr = ""; //$NON-NLS-1$

	public ProcessWrapper(List<String> command) {
		this.command = command;
	}

	/**
	 * Starts the command with no input, waits for its end and returns its exit code. Both output
	 * streams are read at once so that a full pipe never blocks the process.
	 */
	public int execute() throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).start();
		process.getOutputStream().close();
		Thread errReader = new Thread(() -> {
			try {
				stdErr = read(process.getErrorStream());
			} catch (IOException e) {
				stdErr = e.toString();
			}
		});
		errReader.start();
		stdOut = read(process.getInputStream());
		errReader.join();
		return process.waitFor();
	}

	private static String read(InputStream in) throws IOException {
		try (in) {
			return new String(in.readAllBytes());
		}
	}

	public String getProcessStdOut() {
		return stdOut;
	}

	public String getProcessStdErr() {
		return stdErr;
	}
}
