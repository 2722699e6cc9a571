/*
 * Builds an outgoing REALPATH request: the path to resolve, a one-byte control value, then zero or
 * more compose paths. The constructors chain so that each one sets only what it adds. Control
 * defaults to noCheck (1), and composePath stays null unless a constructor is given one.
 */
package fxp;

import arch.UTF8String;

import java.io.IOException;
import java.io.OutputStream;

public class RealPathPkt extends GeneralOutPkt {

	/**
	 * Control values, written as a single raw byte right after the original path.
	 */
	public static byte noCheck = 1;
	public static byte statIf = 2;
	public static byte statAlways = 3;

	private UTF8String originalPath;
	private byte control = noCheck;
	private UTF8String[] composePath;

	public RealPathPkt(Version v, UTF8String originalPath) {
		super(v, PacketType.REALPATH);

		this.originalPath = originalPath;
	}

	public RealPathPkt(Version v, UTF8String originalPath, byte control) {
		this(v, originalPath);

		this.control = control;
	}

	public RealPathPkt(Version v, UTF8String originalPath,
			UTF8String[] composePath) {
		this(v, originalPath);

		this.composePath = composePath;
	}

	public RealPathPkt(Version v, UTF8String originalPath, byte control,
			UTF8String composePath) {
		this(v, originalPath, control);

		// A single compose path is wrapped in a one-element array, so the other methods only
		// handle the array form.
		this.composePath = new UTF8String[1];
		this.composePath[0] = composePath;
	}

	public RealPathPkt(Version v, UTF8String originalPath, byte control,
			UTF8String[] composePath) {
		this(v, originalPath, control);

		this.composePath = composePath;
	}

	@Override
	protected String toStringData(String indent) {
		String s = super.toStringData(indent);
		s += indent + "Original Path: " + originalPath;
		s += indent + "Control: " + control;
		if (composePath != null) {
			for (UTF8String p : composePath) {
				s += indent + "Compose Path: " + p;
			}
		}
		return s;
	}

	@Override
	public int getRealSize() {
		// the extra byte is the control field
		int s = super.getRealSize() + originalPath.getRealSize() + 1;
		// A null composePath adds nothing, so the size is then the base, the original path and one
		// control byte.
		if (composePath != null) {
			for (UTF8String p : composePath) {
				s += p.getRealSize();
			}
		}
		return s;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		originalPath.writeTo(out);
		// write(int) sends only the low eight bits, matching the one byte counted in getRealSize.
		out.write(control);
		if (composePath != null) {
			for (UTF8String p : composePath) {
				p.writeTo(out);
			}
		}
	}

}
