/*
 * Builds an outgoing WRITE request: base packet, file handle, 64-bit offset and data bytes. The
 * two-argument constructor leaves offset and data null and passes false to the superclass. The
 * reuse methods call the superclass reuse and then set a new offset, and optionally new data, on
 * the same object; both must be set before writeTo or getRealSize.
 */
package fxp;

import arch.BinaryString;
import arch.Uint64;

import java.io.IOException;
import java.io.OutputStream;

public class WritePkt extends GeneralOutPkt {
	private Handle handle;
	private Uint64 offset;
	private BinaryString data;

	public WritePkt(Version version, Handle handle, Uint64 offset,
			BinaryString data) {
		super(version, PacketType.WRITE);

		this.handle = handle;
		this.offset = offset;
		this.data = data;
	}

	public WritePkt(Version version, Handle handle) {
		super(version, PacketType.WRITE, false);

		this.handle = handle;
	}

	public void reuse(Uint64 offset, BinaryString data) {
		super.reuse();
		this.offset = offset;
		this.data = data;
	}

	public void reuse(Uint64 offset) {
		super.reuse();
		this.offset = offset;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		handle.writeTo(out);
		offset.writeTo(out);
		data.writeTo(out);
	}

	public static int getMinimumSize() {
		// Size of the smallest WRITE packet: the base minimum plus the NULL handle and the EMPTY
		// data sizes, with the fixed-width offset between them.
		int s = GeneralOutPkt.getMinimumSize() + Handle.NULL.getRealSize();
		// 8 bytes for the 64-bit offset
		s += 8;
		s += BinaryString.EMPTY.getRealSize();
		return s;
	}

	@Override
	public int getRealSize() {
		return super.getRealSize() + handle.getRealSize()
				+ offset.getRealSize() + data.getRealSize();
	}

}
