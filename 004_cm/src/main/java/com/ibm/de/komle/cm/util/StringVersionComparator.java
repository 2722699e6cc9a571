package com.ibm.de.komle.cm.util;

/**<p>
 * Compares dotted version strings such as "7.4.1" part by part as numbers; a missing part counts
 * as 0.
 *
 */

public class StringVersionComparator {

	/**<p>
	 * @param required the least version needed
	 * @param version the version at hand
	 * @return a value below 0 if version is lower than required, 0 if both are equal, above 0 if
	 * version is higher
	 * @throws NumberFormatException if a part is not a number
	 */
	public static int compare(String required, String version) {
		String[] r = required.split("\\.");
		String[] v = version.split("\\.");
		// Missing parts count as 0, so "7.4" equals "7.4.0". Parts compare as numbers, so "7.10"
		// is above "7.9".
		for (int i = 0; i < Math.max(r.length, v.length); i++) {
			int ri = i < r.length ? Integer.parseInt(r[i]) : 0;
			int vi = i < v.length ? Integer.parseInt(v[i]) : 0;
			if (ri != vi) {
				// Arguments are swapped so that the result is positive when version is above
				// required.
				return Integer.compare(vi, ri);
			}
		}
		return 0;
	}
}
