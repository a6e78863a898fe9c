/* Stand-in for CDT's serial StopBits: stored in connections by their index; the strings are the bit counts. */
package org.eclipse.cdt.serial;

public enum StopBits {
	S1("1"), S2("2"); //$NON-NLS-1$ //$NON-NLS-2$

	private final String text;

	private StopBits(String text) {
		this.text = text;
	}

	public static String[] getStrings() {
		StopBits[] values = values();
		String[] strings = new String[values.length];
		for (int i = 0; i < values.length; i++)
			strings[i] = values[i].text;
		return strings;
	}

	public static int getStringIndex(StopBits stopBits) {
		return stopBits.ordinal();
	}
}
