/*
 * Builds an outgoing READ request: the base packet, then the file handle, a 64-bit offset and a
 * 32-bit length, written in that order.
 */
package fxp;

import arch.Uint32;
import arch.Uint64;

import java.io.IOException;
import java.io.OutputStream;

public class ReadPkt extends GeneralOutPkt {
	private Handle handle;
	private Uint64 offset;
	private Uint32 len;

	public ReadPkt(Version version, Handle handle, Uint64 offset, Uint32 len) {
		super(version, PacketType.READ);
		this.version = version;
		this.handle = handle;
		this.offset = offset;
		this.len = len;
	}

	@Override
	public int getRealSize() {
		// Sums the same four parts that writeTo emits, so adding a field means changing both
		// methods.
		return super.getRealSize() + handle.getRealSize()
				+ offset.getRealSize() + len.getRealSize();
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		handle.writeTo(out);
		offset.writeTo(out);
		len.writeTo(out);
	}

}
