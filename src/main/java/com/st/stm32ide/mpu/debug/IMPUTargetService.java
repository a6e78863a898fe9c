package com.st.stm32ide.mpu.debug;

/**
 * Workbench service holding the state of the target plugged on the serial port, as found by the
 * target status widget.
 *
 * The state is a set of bit flags: 2 plugged, 4 inet address found, 8 idle (Linux shell answers),
 * 16 serial console in use, 32 u-boot prompt, 64 launch on-going, 128 address not reachable,
 * 256 unreachable default Ethernet-over-USB address. 0 means no serial device.
 */
public interface IMPUTargetService {

	String getConnectedTargetAddress();

	String getConnectedTargetSerialPort();

	int getConnectedTargetState();

	void addListener(IMPUTargetServiceListener listener);

	void removeListener(IMPUTargetServiceListener listener);

	/**
	 * Tells whether every bit of flag is set in state.
	 */
	static boolean isStateFlag(int state, int flag) {
		return (state & flag) == flag;
	}
}
