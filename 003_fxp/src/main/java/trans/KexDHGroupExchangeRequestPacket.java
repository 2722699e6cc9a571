package trans;

import arch.MsgID;
import arch.Uint32;

import java.io.IOException;
import java.io.OutputStream;

import util.Formatter;

/**
 * The Class KexDHGroupExchangeRequestPacket.
 */
public class KexDHGroupExchangeRequestPacket extends PayloadPacket {

	/** The minimum. */
	private Uint32 minimum;
	
	/** The preferred. */
	private Uint32 preferred;
	
	/** The maximum. */
	private Uint32 maximum;

	/**
	 * Instantiates a new kex dh group exchange request packet.
	 *
	 * @param minimum the minimum
	 * @param preferred the preferred
	 * @param maximum the maximum
	 */
	public KexDHGroupExchangeRequestPacket(Uint32 minimum, Uint32 preferred, Uint32 maximum) {
		// Bit sizes are sent in order minimum, preferred, maximum; the values are not checked
		// here.
		super(MsgID.KEX_DH_GEX_REQUEST);
		this.minimum = minimum;
		this.preferred = preferred;
		this.maximum = maximum;
	}

	 /* (non-Javadoc)
 	 * @see trans.PayloadPacket#format(util.Formatter)
 	 */
 	@Override
	protected void format(Formatter formatter) {
		super.format(formatter);
		formatter.addDescriptionAndValue("min:", minimum);
		// The preferred size is shown labelled n.
		formatter.addDescriptionAndValue("n:", preferred);
		formatter.addDescriptionAndValue("max:", maximum);
	}

	 /* (non-Javadoc)
 	 * @see trans.PayloadPacket#getRealSize()
 	 */
 	@Override
	public int getRealSize() {
		return super.getRealSize()
			+ minimum.getRealSize()
			+ preferred.getRealSize()
			+ maximum.getRealSize();
	}

	 /* (non-Javadoc)
 	 * @see trans.PayloadPacket#writeTo(java.io.OutputStream)
 	 */
 	@Override
	public void writeTo(OutputStream os) throws IOException {
		super.writeTo(os);
		minimum.writeTo(os);
		preferred.writeTo(os);
		maximum.writeTo(os);
	}
}
