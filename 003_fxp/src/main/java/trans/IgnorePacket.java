package trans;

import arch.BinaryString;
import arch.MsgID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

import util.Formatter;

/**
 * The Class IgnorePacket.
 */
public class IgnorePacket extends PayloadPacket {

	/** The Constant RANDOM. */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The data. */
	private BinaryString data;

    /**
     * Instantiates a new ignore packet.
     *
     * @param payload the payload
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public IgnorePacket(byte[] payload) throws IOException {
        super(payload);
    }
	
	/**
	 * Instantiates a new ignore packet.
	 */
	public IgnorePacket() {
		// Padding length is random: a BigInteger of up to 255 bits gives between 1 and 32 bytes of
		// random data.
		super(MsgID.IGNORE);
		data = new BinaryString((new BigInteger(RANDOM.nextInt(256), RANDOM)).toByteArray());
	}

	 /* (non-Javadoc)
 	 * @see trans.PayloadPacket#format(util.Formatter)
 	 */
 	@Override
	protected void format(Formatter f) {
		super.format(f);
		// The dump shows at most 128 bytes of the data.
		f.addDescriptionAndData("Random Data:", data.getByteArray(), 128);
	}

	/* (non-Javadoc)
	 * @see trans.PayloadPacket#getRealSize()
	 */
	@Override
	public int getRealSize() {
		return super.getRealSize() + data.getRealSize();
	}

	/* (non-Javadoc)
	 * @see trans.PayloadPacket#readFrom(java.io.InputStream)
	 */
	@Override
	public void readFrom(InputStream is) throws IOException {
		super.readFrom(is);
		// The data is length-prefixed, so any length can be read and skipped.
		data = new BinaryString(is);
	}

	/* (non-Javadoc)
	 * @see trans.PayloadPacket#writeTo(java.io.OutputStream)
	 */
	@Override
	public void writeTo(OutputStream os) throws IOException {
		super.writeTo(os);
		data.writeTo(os);
	}
}
