package com.st.stm32ide.mpu.debug;

/**
 * Told by the IMPUTargetService of each new target address, serial port and state.
 */
public interface IMPUTargetServiceListener {

	void newTargetAddr(String addr);

	void newTargetSerialPort(String port);

	void newTargetState(int state);
}
