package connect;

import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;

import trans.PayloadPacket;

import util.Formatter;

/**
 * This class represents an SSH packet sent to tell the peer a request was successful, in response to a ChannelRequestPacket for example.
 * 
 * @see ChannelRequestPacket
 */

public class ChannelSuccessPacket extends PayloadPacket {

	/**
	 * Set only by readFrom; the byte-array constructor leaves it null until the payload is parsed.
	 */
	private Uint32 recipientChannel;

	public ChannelSuccessPacket(byte[] temp) throws IOException {
		super(temp);
	}

	@Override
	protected void format(Formatter f) {
		// The superclass fields are formatted first so the output follows wire order.
		super.format(f);
		f.addRecipientChannel(recipientChannel);
	}

	@Override
	public void readFrom(InputStream stream) throws IOException {
		super.readFrom(stream);
		// Read after the superclass header, matching the order of the fields in the packet body.
		recipientChannel = new Uint32(stream);
	}

}
