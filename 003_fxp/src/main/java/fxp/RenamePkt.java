/*
 * Builds an outgoing RENAME request with old and new names, plus rename flags only when the
 * packet's version equals the current one (6). The same version test appears in toStringData,
 * writeTo and getRealSize, so the flags are shown, sent and counted together or not at all.
 */
package fxp;

import arch.UTF8String;

import java.io.IOException;
import java.io.OutputStream;

public class RenamePkt extends GeneralOutPkt {

	private UTF8String oldName, newName;
	/**
	 * Default flags for the three-argument constructor; the four-argument one replaces them after
	 * chaining.
	 */
	private RenameFlags flags = new RenameFlags();

	public RenamePkt(Version v, UTF8String oldName, UTF8String newName,
			RenameFlags flags) {
		this(v, oldName, newName);

		this.flags = flags;
	}

	public RenamePkt(Version v, UTF8String oldName, UTF8String newName) {
		super(v, PacketType.RENAME);

		this.oldName = oldName;
		this.newName = newName;
	}

	@Override
	protected String toStringData(String indent) {
		String s = super.toStringData(indent);
		s += indent + "Old Name: " + oldName;
		s += indent + "New Name: " + newName;
		if (version.equals(Version.getCurrent())) {
			s += flags.toStringData(indent);
		}
		return s;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		oldName.writeTo(out);
		newName.writeTo(out);
		if (version.equals(Version.getCurrent())) {
			flags.writeTo(out);
		}
	}

	@Override
	public int getRealSize() {
		int s = super.getRealSize() + oldName.getRealSize()
				+ newName.getRealSize();
		if (version.equals(Version.getCurrent())) {
			s += flags.getRealSize();
		}
		return s;
	}

}
