/*
 * Holds the address, serial port and state of the connected target and pushes each change to
 * registered listeners. Each setter stores its value first and then notifies the listeners one
 * after another on the calling thread with the new value. A listener that reads the getters
 * therefore sees the value already set.
 */
package com.st.stm32ide.mpu.debug.service;

import com.st.stm32ide.mpu.debug.IMPUTargetService;
import com.st.stm32ide.mpu.debug.IMPUTargetServiceListener;

import java.util.concurrent.CopyOnWriteArrayList;

public class MPUTargetService implements IMPUTargetService {

	/**
	 * Null until setTargetAddr is first called; the serial port is likewise null at first, and the
	 * state starts at 0.
	 */
	private String targetAddr;
	private String targetSerialPort;
	private int targetState;
	
	/**
	 * A listener added twice is notified twice. A notification goes to the listeners present when
	 * it starts, so a tab may stop listening, on the UI thread, while the status widget notifies.
	 */
	private CopyOnWriteArrayList<IMPUTargetServiceListener> serviceListeners = new CopyOnWriteArrayList<>();
	
	@Override
	public String getConnectedTargetAddress() {
		return targetAddr;
	}
	
	@Override
	public String getConnectedTargetSerialPort() {
		return targetSerialPort;
	}
	
	@Override
	public int getConnectedTargetState() {
		return targetState;
	}
	
	@Override
	public void addListener(IMPUTargetServiceListener listener) {
		serviceListeners.add(listener);
	}
	
	@Override
	public void removeListener(IMPUTargetServiceListener listener) {
		serviceListeners.remove(listener);
	}
	
	/**
	 * There is no change check, so setting the same value again still notifies every listener.
	 */
	public void setTargetAddr(String targetAddr) {
		this.targetAddr = targetAddr;
		fireNewTargetAddr();
	}
	
	public void setTargetSerialPort(String targetSerialPort) {
		this.targetSerialPort = targetSerialPort;
		fireNewSerialPort();
	}
	
	public void setTargetState(int targetState) {
		this.targetState = targetState;
		fireNewTargetState();
	}
	
	private void fireNewTargetAddr() {
		serviceListeners.forEach( l -> l.newTargetAddr(targetAddr) );
	}
	
	private void fireNewSerialPort() {
		serviceListeners.forEach(l -> l.newTargetSerialPort(targetSerialPort));
	}
	
	private void fireNewTargetState() {
		serviceListeners.forEach(l -> l.newTargetState(targetState));
	}

}
