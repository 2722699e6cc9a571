package fxp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class represents the FXP packet SSH_FXP_INIT.
 * 
 */

public class ClientInitPkt extends OutputPkt {

	/**
	 * Public constructor.
	 * 
	 * @param version Version field of SFTP packet.
	 */
	public ClientInitPkt(Version version) {
		super(version, PacketType.INIT);
	}

	/**
	 * Returns this packet as a string.
	 * 
	 * @param indent Indentation to apply.
	 * @return packet represented as a string.
	 */
	@Override
	protected String toStringData(String indent) {
		// The init packet carries no request ID or fields beyond the version added in writeTo.
		return super.toStringData(indent);
	}

	/**
	 * Writes data to an output stream.
	 * 
	 * @param stream Stream where we intend to write data fields to.
	 */
	@Override
	public void writeTo(OutputStream stream) throws IOException {
		super.writeTo(stream);
		// The version number is the init packet's whole payload and follows the type byte.
		version.writeTo(stream);
	}

	/**
	 * Gets the encoded size of this packet.
	 * 
	 * @return size of the packet in bytes.
	 */
	@Override
	public int getRealSize() {
		int size = super.getRealSize();

		size += version.getRealSize();

		return size;
	}
}
