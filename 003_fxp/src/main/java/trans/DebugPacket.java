package trans;

import arch.Bool;
import arch.MsgID;
import arch.UTF8String;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.Formatter;

/**
 * The Class DebugPacket.
 */
public class DebugPacket extends PayloadPacket {

	/** The always_display. */
	private Bool always_display;

	/** The message. */
	private UTF8String message;

	/** The language. */
	private UTF8String language;

    /**
     * Instantiates a new debug packet.
     *
     * @param always_display_message the always_display_message
     * @param message the message
     */
    public DebugPacket(boolean always_display_message, String message) {
		// The message ID is fixed to DEBUG; the fields below follow it on the wire.
		super(MsgID.DEBUG);

		this.always_display = new Bool(always_display_message);
		this.message        = new UTF8String(message);
		// The language tag is always sent empty.
		this.language       = new UTF8String("");
		
		// Printed locally as soon as the packet is built, before it is sent.
		if (always_display_message) {
			System.out.println("Client Debug Message:");
			System.out.println("  " + message);
		}
	}

    /**
     * Instantiates a new debug packet.
     *
     * @param payload the payload
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public DebugPacket(byte[] payload) throws IOException {
		// Fields are filled when the payload is parsed through readFrom.
		super(payload);
	}

	 /* (non-Javadoc)
 	 * @see trans.PayloadPacket#format(util.Formatter)
 	 */
 	@Override
	protected void format(Formatter f) {
		super.format(f);
		f.addDescriptionAndValue("Always Display:", this.always_display);
		f.addDescriptionAndValue("Message:", this.message);
		f.addDescriptionAndValue("Language:", this.language);
	}

	/* (non-Javadoc)
	 * @see trans.PayloadPacket#getRealSize()
	 */
	@Override
	public int getRealSize() {
		return super.getRealSize()
			+ this.always_display.getRealSize()
			+ this.message.getRealSize()
			+ this.language.getRealSize();
	}

	/* (non-Javadoc)
	 * @see trans.PayloadPacket#readFrom(java.io.InputStream)
	 */
	@Override
	public void readFrom(InputStream is) throws IOException {
		super.readFrom(is);
		// Field order must match writeTo: flag, message, language.
		this.always_display = new Bool(is);
		this.message        = new UTF8String(is);
		this.language       = new UTF8String(is);
		
		// A set display flag prints the server message as soon as it is read.
		if (this.always_display.booleanValue()) {
			System.out.println("Server Debug Message:");
			System.out.println("\t" + this.message);
		}
	}

	/* (non-Javadoc)
	 * @see trans.PayloadPacket#writeTo(java.io.OutputStream)
	 */
	@Override
	public void writeTo(OutputStream os) throws IOException {
		super.writeTo(os);
		this.always_display.writeTo(os);
		this.message.writeTo(os);
		this.language.writeTo(os);
	}

}
