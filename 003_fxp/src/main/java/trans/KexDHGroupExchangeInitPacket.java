package trans;

import arch.MPInt;
import arch.MsgID;

import java.io.IOException;
import java.io.OutputStream;

import util.Formatter;

/**
 * The Class KexDHGroupExchangeInitPacket.
 */
public class KexDHGroupExchangeInitPacket extends PayloadPacket {

	/** The e. */
	private MPInt e;

	/**
	 * Instantiates a new kex dh group exchange init packet.
	 *
	 * @param e the e
	 */
	public KexDHGroupExchangeInitPacket(MPInt e) {
		// The ID differs from KexDHInitPacket, which carries e the same way.
		super(MsgID.KEX_DH_GEX_INIT);
		this.e = e;
	}

	 /* (non-Javadoc)
 	 * @see trans.PayloadPacket#format(util.Formatter)
 	 */
 	@Override
	protected void format(Formatter formatter) {
		super.format(formatter);
		e.format(formatter, "e:");
	}

	 /* (non-Javadoc)
 	 * @see trans.PayloadPacket#getRealSize()
 	 */
 	@Override
	public int getRealSize() {
		return super.getRealSize()
			+ e.getRealSize();
	}

	 /* (non-Javadoc)
 	 * @see trans.PayloadPacket#writeTo(java.io.OutputStream)
 	 */
 	@Override
	public void writeTo(OutputStream os) throws IOException {
		super.writeTo(os);
		// e follows the message ID directly.
		e.writeTo(os);
	}
}
