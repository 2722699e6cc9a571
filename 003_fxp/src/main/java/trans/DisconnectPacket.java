package trans;

import arch.BinaryString;
import arch.MsgID;
import arch.UTF8String;
import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.Formatter;

/**
 * The Class DisconnectPacket.
 */
public class DisconnectPacket extends PayloadPacket {

	/** The reason code. */
	private Uint32 reasonCode;

	/** The description. */
	private UTF8String description;

	/** The language. */
	private BinaryString language;

    /**
     * Instantiates a new disconnect packet.
     *
     * @param payload the payload
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public DisconnectPacket(byte[] payload) throws IOException {
		// Fields are filled when the payload is parsed through readFrom.
		super(payload);
	}

	/**
	 * Instantiates a new disconnect packet.
	 *
	 * @param reasonCode the reason code
	 * @param description the description
	 */
	public DisconnectPacket(Uint32 reasonCode, String description) {
		super(MsgID.DISCONNECT);
		this.reasonCode = reasonCode;
		this.description = new UTF8String(description);
		// The language is written as an empty binary string.
		this.language = new BinaryString(0);
	}

	/**
	 * Instantiates a new disconnect packet.
	 *
	 * @param reasonCode the reason code
	 * @param description the description
	 */
	public DisconnectPacket(DisconnectRC reasonCode, String description) {
		// Enum and int forms both funnel into the Uint32 constructor, so there is one place that
		// sets the fields.
		this(reasonCode.toUint32(), description);
	}

    /**
     * Instantiates a new disconnect packet.
     *
     * @param reasonCode the reason code
     * @param description the description
     */
    public DisconnectPacket(int reasonCode, String description) {
		this(new Uint32(reasonCode), description);
	}

	 /* (non-Javadoc)
 	 * @see trans.PayloadPacket#format(util.Formatter)
 	 */
 	@Override
	protected void format(Formatter f) {
		super.format(f);
		f.addDescriptionAndValue("Reason Code:", this.reasonCode);
		f.addDescriptionAndValue("Description:", this.description);
		f.addDescriptionAndValue("Language:", this.language);
	}

	 /* (non-Javadoc)
 	 * @see trans.PayloadPacket#getRealSize()
 	 */
 	@Override
	public int getRealSize() {
		return super.getRealSize()
			+ this.reasonCode.getRealSize()
			+ this.description.getRealSize()
			+ this.language.getRealSize();
	}

	/* (non-Javadoc)
	 * @see trans.PayloadPacket#readFrom(java.io.InputStream)
	 */
	@Override
	public void readFrom(InputStream is) throws IOException {
		// Read order must match writeTo: reason code, description, language.
		super.readFrom(is);
		this.reasonCode = new Uint32(is);
		this.description = new UTF8String(is);
		// Read back as a UTF8String although the outgoing side holds a BinaryString; both are
		// length-prefixed strings on the wire.
		this.language = new UTF8String(is);
	}

	/* (non-Javadoc)
	 * @see trans.PayloadPacket#writeTo(java.io.OutputStream)
	 */
	@Override
	public void writeTo(OutputStream os) throws IOException {
		super.writeTo(os);
		this.reasonCode.writeTo(os);
		this.description.writeTo(os);
		this.language.writeTo(os);
	}
}
