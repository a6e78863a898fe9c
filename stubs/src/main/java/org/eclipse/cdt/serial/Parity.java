/*
 * Stand-in for CDT's serial Parity: stored in connections by their index. The order gives
 * ordinal() = the gnu.io parity value (PARITY_NONE 0, PARITY_ODD 1, PARITY_EVEN 2) that the
 * callers pass to setSerialPortParams.
 */
package org.eclipse.cdt.serial;

public enum Parity {
	None, Odd, Even;

	public static Parity fromStringIndex(int index) {
		return values()[index];
	}

	public static int getStringIndex(Parity parity) {
		return parity.ordinal();
	}
}
