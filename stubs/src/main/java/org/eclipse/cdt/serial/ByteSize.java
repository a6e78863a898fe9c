/* Stand-in for CDT's serial ByteSize: the data bits, stored in connections by their index. */
package org.eclipse.cdt.serial;

public enum ByteSize {
	B5(5), B6(6), B7(7), B8(8);

	private final int size;

	private ByteSize(int size) {
		this.size = size;
	}

	public int getSize() {
		return size;
	}

	public static ByteSize fromStringIndex(int index) {
		return values()[index];
	}

	public static int getStringIndex(ByteSize size) {
		return size.ordinal();
	}
}
