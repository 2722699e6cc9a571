/*
 * A protocol version number stored as an unsigned 32-bit value. current is 6, and getCurrent
 * returns one shared instance holding it. Packet classes compare against that instance with
 * equals, so any Version holding 6 matches.
 */
package fxp;

import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;

public class Version extends Uint32 {
	private static final long serialVersionUID = 1L;

	private static int current = 6;

	private static Version currentVersion = new Version(current);

	public Version() {
		super(current);
	}

	public Version(InputStream in) throws IOException {
		super(in);
	}

	public Version(int version) {
		super(version);
	}

	public static Version getCurrent() {
		return currentVersion;
	}

	/**
	 * Versions are equal by number (Uint32 itself compares by identity).
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof Version && ((Version) other).longValue() == longValue();
	}

	@Override
	public int hashCode() {
		// Hashes the same number that equals compares, so equal versions behave consistently as
		// set and map keys.
		return Long.hashCode(longValue());
	}

	public String toStringData(String indent) {
		return indent + "Version: " + toString();
	}

}
