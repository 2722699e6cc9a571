/*
 * Builds an outgoing RMDIR request naming one directory. The directory name follows the base
 * packet in both writeTo and getRealSize, so a change to one method must be made to the other as
 * well.
 */
package fxp;

import arch.UTF8String;

import java.io.IOException;
import java.io.OutputStream;

public class RmDirPkt extends GeneralOutPkt {
	
	private UTF8String directoryName;

	public RmDirPkt(Version v, UTF8String directoryName) {
		super(v, PacketType.RMDIR);
		
		this.directoryName = directoryName;
	}

	@Override
	protected String toStringData(String indent) {
		String s = super.toStringData(indent);
		s += indent + "Directory Name: " + directoryName.toString();
		return s;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		super.writeTo(out);
		directoryName.writeTo(out);
	}

	@Override
	public int getRealSize() {
		return super.getRealSize()
				+ directoryName.getRealSize();
	}

}
