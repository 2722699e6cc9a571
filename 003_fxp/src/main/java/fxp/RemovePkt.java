/*
 * Builds an outgoing REMOVE request naming one file; writeTo and getRealSize both put the file
 * name after the base packet, so the counted size matches the bytes written.
 */
package fxp;

import arch.UTF8String;

import java.io.IOException;
import java.io.OutputStream;

public class RemovePkt extends GeneralOutPkt {

	private UTF8String filename;

	public RemovePkt(Version v, UTF8String filename) {
		super(v, PacketType.REMOVE);

		this.filename = filename;
	}

	@Override
	protected String toStringData(String indent) {
		String s = super.toStringData(indent);
		// Throws NullPointerException if the packet was built with a null file name.
		s += indent + "File Name: " + filename.toString();
		return s;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		filename.writeTo(out);
	}

	@Override
	public int getRealSize() {
		return super.getRealSize()
				+ filename.getRealSize();
	}
}
