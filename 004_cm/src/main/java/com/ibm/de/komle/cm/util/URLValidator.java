package com.ibm.de.komle.cm.util;

import java.net.URL;

/**<p>
 * Checks the format of a URL entered in the configuration.
 *
 */

public class URLValidator {

	public static boolean isValid(String url) {
		try {
			// toURI also rejects text that URL accepts but URI does not, such as spaces.
			new URL(url).toURI();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
