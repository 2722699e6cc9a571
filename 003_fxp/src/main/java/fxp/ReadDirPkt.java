/*
 * Builds an outgoing READDIR request that carries a directory handle; its size and its bytes are
 * the base packet's followed by the handle's, in that order.
 */
package fxp;

import java.io.IOException;
import java.io.OutputStream;

public class ReadDirPkt extends GeneralOutPkt {

	private Handle handle;
	
	public ReadDirPkt(Version version, Handle handle) {
		super(version, PacketType.READDIR);
		this.handle = handle;
	}

	@Override
	public int getRealSize() {
		return super.getRealSize()
				+ handle.getRealSize();
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		handle.writeTo(out);
	}

}
