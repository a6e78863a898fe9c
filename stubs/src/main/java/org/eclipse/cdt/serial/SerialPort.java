/* Stand-in for CDT's serial SerialPort: only the listing of the host's serial devices. */
package org.eclipse.cdt.serial;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class SerialPort {

	/**
	 * The USB serial devices of the host (/dev/ttyACM* and /dev/ttyUSB*), sorted. The built-in
	 * /dev/ttyS* lines that every machine has are left out.
	 */
	public static String[] list() throws IOException {
		String[] names = new File("/dev").list((dir, name) -> name.startsWith("ttyACM") || name.startsWith("ttyUSB")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (names == null)
			return new String[0];
		Arrays.sort(names);
		return Arrays.stream(names).map(name -> "/dev/" + name).toArray(String[]::new); //$NON-NLS-1$
	}
}
