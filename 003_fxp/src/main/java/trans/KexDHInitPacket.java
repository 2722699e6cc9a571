package trans;

import arch.MPInt;
import arch.MsgID;

import java.io.IOException;
import java.io.OutputStream;

import util.Formatter;

/**
 * The Class KexDHInitPacket.
 */
public class KexDHInitPacket extends PayloadPacket {

	/** The e. */
	private MPInt e;
	
	/**
	 * Instantiates a new kex dh init packet.
	 *
	 * @param e the e
	 */
	public KexDHInitPacket(MPInt e) {
		// Used for fixed-group exchange; the group-exchange form has its own ID.
		super(MsgID.KEXDH_INIT);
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
		e.writeTo(os);
	}
}
