package com.ibm.de.mainz.util;

public class StringUtils {

	/**
	 * trimms a string and then returns a null value if the String is empty.
	 * @param s the String
	 * @return the trimmed String or null
	 */
	public static String trim(String s) {
		// Null, empty and whitespace-only input all return null, so callers need only a null
		// check.
		if (s != null) {
			s = s.trim();
			if (!s.equals("")) {
				return s;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Ersetzt in einem String alle '#' mit '\#' und alle NewLines mit den
	 * Zeichen "\n".
	 *
	 * @param in
	 *            the String.
	 * @return the converted String.
	 */
	public static String hashEscape(String in) {
		String out;

		// Null becomes the empty string here, unlike trim, which returns null.
		if (in == null) {
			return "";
		}

		out = in;

		// Backslashes are not escaped first, so an existing "\#" turns into "\\#".
		out = out.replaceAll("#", "\\\\#");
		// Only LF is converted. A CR in a CRLF pair stays as it is.
		out = out.replaceAll("\\n", "\\\\n");

		return out;
	}

}
