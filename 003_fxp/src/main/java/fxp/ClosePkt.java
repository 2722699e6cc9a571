package fxp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class represents the FXP packet SSH_FXP_CLOSE.
 * 
 */

public class ClosePkt extends GeneralOutPkt {

	/**
	 * A handle is similar to a small file descriptor in that it is a value used by
	 * the client to identify an opened file.
	 */
	private Handle handle;

	/**
	 * Public constructor.
	 * 
	 * @param version Version of SFTP protocol
	 * @param handle  Handle of the file to close.
	 */
	public ClosePkt(Version version, Handle handle) {
		super(version, PacketType.CLOSE);
		this.handle = handle;
	}

	/**
	 * Writes values of instantiated object to an output stream.
	 * 
	 * @param stream OutputStream to write to.
	 */
	@Override
	public void writeTo(OutputStream stream) throws IOException {
		super.writeTo(stream);
		// The handle follows the header fields written by the superclass, which include the
		// request ID.
		handle.writeTo(stream);
	}

	/**
	 * Gets the encoded size of this packet.
	 * 
	 * @return size of the packet in bytes.
	 */
	@Override
	public int getRealSize() {
		int size = super.getRealSize();

		// The handle length is variable, so the size is taken from the handle itself.
		size += handle.getRealSize();

		return size;
	}
}
