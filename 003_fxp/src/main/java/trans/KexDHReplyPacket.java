package trans;

import arch.MPInt;

import java.io.IOException;
import java.io.InputStream;

import util.Formatter;

/**
 * The Class KexDHReplyPacket.
 */
public class KexDHReplyPacket extends PayloadPacket {

	/** The K_ s. */
	private SSH_RSA_KeySpecParameters K_S;
	
	/** The f. */
	private MPInt f;
	
	/** The s. */
	private SSH_RSA_SignatureString s;

    /**
     * Instantiates a new kex dh reply packet.
     *
     * @param payload the payload
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public KexDHReplyPacket(byte[] payload) throws IOException {
        super(payload);
    }

	 /* (non-Javadoc)
 	 * @see trans.PayloadPacket#format(util.Formatter)
 	 */
 	@Override
	protected void format(Formatter formatter) {
		super.format(formatter);
		K_S.format(formatter, "K_S:");
		f.format(formatter, "f:");
		s.format(formatter, "s of H:");
	}

	/**
	 * Gets the f.
	 *
	 * @return the f
	 */
	public MPInt getF() {
		return this.f;
	}

	/**
	 * Gets the k_ s.
	 *
	 * @return the k_ s
	 */
	public SSH_RSA_KeySpecParameters getK_S() {
		return this.K_S;
	}

	/**
	 * Gets the s.
	 *
	 * @return the s
	 */
	public SSH_RSA_SignatureString getS() {
		return this.s;
	}

	 /* (non-Javadoc)
 	 * @see trans.PayloadPacket#getRealSize()
 	 */
 	@Override
	public int getRealSize() {
		return super.getRealSize()
			+ K_S.getRealSize()
			+ f.getRealSize()
			+ s.getRealSize();
	}

	 /* (non-Javadoc)
 	 * @see trans.PayloadPacket#readFrom(java.io.InputStream)
 	 */
 	@Override
	public void readFrom(InputStream is) throws IOException {
		super.readFrom(is);
		// Host key, f and signature are read in that order; readFrom fails on a different layout.
		K_S = new SSH_RSA_KeySpecParameters(is);
		f = new MPInt(is);
		s = new SSH_RSA_SignatureString(is);
	}

}
