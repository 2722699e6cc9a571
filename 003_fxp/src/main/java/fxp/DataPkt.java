package fxp;

import arch.BinaryString;
import arch.Bool;
import arch.Bytes;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents the FXP packet SSH_FXP_DATA.
 */

public class DataPkt extends GeneralInPkt {

	/**
	 * Data carried by the packet.
	 */
	private BinaryString data;
	
	/**
	 * End-of-file indicator, read only for newer protocol versions.
	 */
	private boolean eof;

	/**
	 * Public constructor.
	 * 
	 * @param version Version of the SFTP protocol.
	 * @param stream InputStream that this class will read from.
	 */
	public DataPkt(Version version, InputStream stream) throws IOException {
		super(version, stream);
	}

	/**
	 * Reads the data and, if present, the end-of-file flag.
	 * 
	 * @param stream InputStream that this class will read from.
	 */
	@Override
	protected void readFrom(InputStream stream) throws IOException {
		super.readFrom(stream);
		data = new BinaryString(stream);
		if (version.compareTo(Version.getCurrent()) >= 0) {
			// The EOF flag is optional even in newer versions. It is read only if bytes remain,
			// and stays false otherwise.
			if (stream.available() > 0) {
				eof = Bool.booleanValue(stream);
			}
		}
		if (stream.available() > 0) {
			System.out.println("Unexepected data at end of data packet");

			// This buffer is never filled from the stream, so the leftover bytes stay unread and
			// are printed as zeros.
			byte[] unexpectedStuff = new byte[stream.available()];
			System.out.println("Data (char): " + Bytes.toCharString(unexpectedStuff, 50));
			System.out.println("Data (hex): " + Bytes.toHexString(unexpectedStuff, 50));
		}
	}

	public static int getMinimumSize() {
		// The minimum is the header plus an empty string, which is only the four-byte length
		// prefix.
		return GeneralInPkt.getMinimumSize() + BinaryString.EMPTY.getRealSize();
	}

	@Override
	protected String toStringData(String indent) {
		String string = super.toStringData(indent);

		// The data is shown only up to a limit of 50, keeping large payloads out of the log.
		string += indent + "Data: " + data.toString(50);

		return string;
	}

	public byte[] getData() {
		return data.getByteArray();
	}

	@Override
	public int getRealSize() {
		int size = super.getRealSize();

		// The EOF flag is not counted, so this size excludes it even when it was read.
		size += data.getRealSize();

		return size;
	}

	public boolean isEOF() {
		return eof;
	}

}
