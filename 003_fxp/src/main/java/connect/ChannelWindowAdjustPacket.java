package connect;

import arch.MsgID;
import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import trans.PayloadPacket;

import util.Formatter;

/**
 * This class encapsulates SSH packet data CHANNEL_WINDOW_ADJUST.
 * 
 * 
 */

public class ChannelWindowAdjustPacket extends PayloadPacket {

	/**
	 * Packet field representing the ID of a channel associated with the
	 * sender's peer.
	 */
	private Uint32 recipientChannel;

	/**
	 * Packet field representing the number of bytes to add to the flow control
	 * window.
	 * 
	 */
	private Uint32 bytesToAdd;

	/**
	 * Public constructor.
	 * 
	 * @param temp Buffer containing data to be parsed (ideally from the body of a
	 *             packet payload).
	 */
	public ChannelWindowAdjustPacket(byte[] temp) throws IOException {
		super(temp);
	}

	/**
	 * Public constructor, initializes the packet with input values.
	 * 
	 * @param recipientChannel ID of a channel locally associated with this
	 *                         channel's peer.
	 * @param bytesToAdd       Number of bytes to add to the flow control window.
	 */
	public ChannelWindowAdjustPacket(Uint32 recipientChannel, Uint32 bytesToAdd) {
		// The message ID is fixed here, so callers only supply the two payload fields.
		super(MsgID.CHANNEL_WINDOW_ADJUST);

		this.recipientChannel = recipientChannel;
		this.bytesToAdd = bytesToAdd;
	}

	/**
	 * Adds formatted values of class variables.
	 * 
	 * @param f Representation of a formatted string to be output.
	 */
	@Override
	protected void format(Formatter f) {
		super.format(f);
		f.addRecipientChannel(recipientChannel);
		f.addDescriptionAndValue("Bytes to Add:", bytesToAdd);
	}

	/**
	 * Returns the number of bytes to add to the flow control window.
	 * 
	 * @return bytesToAdd
	 */
	public Uint32 getBytesToAdd() {
		return bytesToAdd;
	}

	/**
	 * Reads a packet from a given stream.
	 * 
	 * @param stream Stream from which to read.
	 */
	@Override
	public void readFrom(InputStream stream) throws IOException {
		// Field order must mirror writeTo: channel first, then byte count, each a four-byte
		// unsigned value.
		super.readFrom(stream);
		recipientChannel = new Uint32(stream);
		bytesToAdd = new Uint32(stream);
	}

	/**
	 * Writer for OutputStreams.
	 * 
	 * @param stream Represents the stream this method writes to.
	 */
	@Override
	public void writeTo(OutputStream stream) throws IOException {
		// The header is written before the fields, in the same order readFrom consumes them.
		super.writeTo(stream);
		// Both fields must be non-null, which only the value constructor or a prior readFrom
		// guarantees.
		recipientChannel.writeTo(stream);
		bytesToAdd.writeTo(stream);
	}
}
