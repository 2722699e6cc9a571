package com.ibm.de.mainz.crypto;

public class Utils {

	/**
	 * @return the bytes as lower case hex digits, two a byte; empty for null
	 */
	public static String toHex(byte[] data) {
		StringBuffer out = new StringBuffer();
		if (data != null) {
			for (byte b : data) {
				// The mask gives 0 to 255, so -1 prints as "ff".
				out.append(String.format("%02x", b & 0xff));
			}
		}
		return out.toString();
	}
}
