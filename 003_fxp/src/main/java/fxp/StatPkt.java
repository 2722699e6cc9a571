/*
 * Builds an outgoing STAT request for a path, with an attribute-flag mask that is shown, written
 * and counted only when the packet's version equals the current one.
 */
package fxp;

import arch.UTF8String;

import java.io.IOException;
import java.io.OutputStream;

public class StatPkt extends GeneralOutPkt {

	private UTF8String path;
	private AttrFlags attrFlags = new AttrFlags();
	
	public StatPkt(Version v, UTF8String path) {
		super(v, PacketType.STAT);

		this.path = path;

		// For the current version the default mask asks for size, owner/group, permissions, access
		// time and modify time. Any other version sets UIDGID instead and leaves out modify time,
		// but that mask is never written.
		if (v.equals(Version.getCurrent())) {
			attrFlags.setFlag(AttrFlag.SIZE);
			attrFlags.setFlag(AttrFlag.OWNERGROUP);
			attrFlags.setFlag(AttrFlag.PERMISSIONS);
			attrFlags.setFlag(AttrFlag.ACCESSTIME);
			attrFlags.setFlag(AttrFlag.MODIFYTIME);
		} else {
			attrFlags.setFlag(AttrFlag.SIZE);
			attrFlags.setFlag(AttrFlag.UIDGID);
			attrFlags.setFlag(AttrFlag.PERMISSIONS);
			attrFlags.setFlag(AttrFlag.ACCESSTIME);
		}
	}

	public StatPkt(Version v, UTF8String path, AttrFlags attrFlags) {
		super(v, PacketType.STAT);

		this.path = path;
		// The caller's flags replace the default object outright, so no default flags are merged
		// in.
		this.attrFlags = attrFlags;
	}

	@Override
	protected String toStringData(String indent) {
		String s = super.toStringData(indent);
		s += indent + "Path: " + path;
		if (version.equals(Version.getCurrent())) {
			s += attrFlags.toStringData(indent);
		}
		return s;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		path.writeTo(out);
		if (version.equals(Version.getCurrent())) {
			attrFlags.writeTo(out);
		}
	}

	@Override
	public int getRealSize() {
		int s = super.getRealSize() + path.getRealSize();
		if (version.equals(Version.getCurrent())) {
			s += attrFlags.getRealSize();
		}
		return s;
	}
	
}
