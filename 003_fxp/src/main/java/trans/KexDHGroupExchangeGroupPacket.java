package trans;

import arch.MPInt;
import arch.MsgID;

import java.io.IOException;
import java.io.InputStream;

import util.Formatter;

/**
 * The Class KexDHGroupExchangeGroupPacket.
 */
public class KexDHGroupExchangeGroupPacket extends PayloadPacket {

	/** The p. */
	MPInt p;

	/** The g. */
	MPInt g;

    /**
     * Instantiates a new kex dh group exchange group packet.
     *
     * @param payload the payload
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public KexDHGroupExchangeGroupPacket(byte[] payload) throws IOException {
        // The payload is parsed first; the message ID is then set to KEX_DH_GEX_GROUP.
        super(payload);
        this.setMessageID(MsgID.KEX_DH_GEX_GROUP);
    }

	 /* (non-Javadoc)
 	 * @see trans.PayloadPacket#format(util.Formatter)
 	 */
 	@Override
	protected void format(Formatter formatter) {
		super.format(formatter);
		p.format(formatter, "p:");
		g.format(formatter, "g:");
	}

	/**
	 * Gets the g.
	 *
	 * @return the g
	 */
	public MPInt getG() {
		return g;
	}

	/**
	 * Gets the p.
	 *
	 * @return the p
	 */
	public MPInt getP() {
		return p;
	}

	 /* (non-Javadoc)
 	 * @see trans.PayloadPacket#getRealSize()
 	 */
 	@Override
	public int getRealSize() {
		return super.getRealSize()
			+ p.getRealSize()
			+ g.getRealSize();
	}

	 /* (non-Javadoc)
 	 * @see trans.PayloadPacket#readFrom(java.io.InputStream)
 	 */
 	@Override
	public void readFrom(InputStream is) throws IOException {
		super.readFrom(is);
		// p is read before g, the order they follow on the wire.
		p = new MPInt(is);
		g = new MPInt(is);
	}
}
