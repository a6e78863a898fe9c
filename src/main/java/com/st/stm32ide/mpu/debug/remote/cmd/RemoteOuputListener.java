package com.st.stm32ide.mpu.debug.remote.cmd;

/**
 * Called once per output line, excluding the exit marker and prompt lines.
 */
public interface RemoteOuputListener {
    /*
     * Method to run when ever output is printed from the remote command.
     */
    void newOutput(String line);
}
