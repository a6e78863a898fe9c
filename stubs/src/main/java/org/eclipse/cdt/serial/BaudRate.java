/* Stand-in for CDT's serial BaudRate: the rates, stored in connections by their index. */
package org.eclipse.cdt.serial;

public enum BaudRate {
	B110(110), B300(300), B600(600), B1200(1200), B2400(2400), B4800(4800), B9600(9600), B19200(19200),
	B38400(38400), B57600(57600), B115200(115200);

	private final int rate;

	private BaudRate(int rate) {
		this.rate = rate;
	}

	public int getRate() {
		return rate;
	}

	public static BaudRate fromStringIndex(int index) {
		return values()[index];
	}

	public static int getStringIndex(BaudRate rate) {
		return rate.ordinal();
	}
}
