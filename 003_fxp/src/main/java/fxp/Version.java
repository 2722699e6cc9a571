package fxp;

import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;

public class Version extends Uint32 {
	private static final long serialVersionUID = 1L;

	/**
	 * Current version is 6; the no-argument constructor and getCurrent both use it.
	 */
	private static int current = 6;

	/**
	 * One shared instance; callers compare packet versions to it with equals.
	 */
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

	public String toStringData(String indent) {
		return indent + "Version: " + toString();
	}

}
