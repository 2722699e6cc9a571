package fxp;

import arch.Uint64;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents the FXP packet SSH_FXP_ATTRS.
 * 
 */

public class AttrsPkt extends GeneralInPkt {

	/**
	 * Attrs data structure representing packet payload.
	 */
	private Attrs attrs;

	/**
	 * Public constructor.
	 * 
	 * @param version Version of the SFTP protocol.
	 * @param stream  InputStream that this class will read from.
	 */
	public AttrsPkt(Version version, InputStream stream) throws IOException {
		super(version, stream);
	}

	/**
	 * Reads an FXP packet. Method reads in file attributes that follow the packet
	 * ID.
	 * 
	 * @param stream InputStream that this class will read from.
	 */
	@Override
	protected void readFrom(InputStream stream) throws IOException {
		super.readFrom(stream);
		// The attributes follow the request ID and use the same version as this packet, so the
		// type byte and time layout match.
		attrs = new Attrs(version, stream);
	}

	/**
	 * Get the attributes object as a readable string.
	 * 
	 * @param indent Indentation we wish to apply.
	 * @return The attributes object as a readable string.
	 */
	@Override
	protected String toStringData(String indent) {
		String string = super.toStringData(indent);

		string += attrs.toStringData(indent);

		return string;
	}

	/**
	 * Returns the file size carried in the attributes.
	 * 
	 * @return File size, or 0 if not present.
	 */
	public long getFileSize() {
		Uint64 size = attrs.getSize();
		// A missing size and a real size of zero both give 0, so callers cannot tell them apart.
		return size == null ? 0L : size.longValue();
	}

	/**
	 * Get the encoded size of this Attributes packet.
	 * 
	 * @return encoded size of this Attributes packet.
	 */
	@Override
	public int getRealSize() {
		int size = super.getRealSize();

		// The attribute length depends on which flags are set, so it is computed from the parsed
		// object.
		size += attrs.getRealSize();

		return size;
	}

}
