/*
 * Holds the program version as a fixed float constant, 1.28.
 */
package com.ibm.de.mainz.dorvemex;

public class Version {
	public static float getVersion() {
		return 1.28f;
	}
}
