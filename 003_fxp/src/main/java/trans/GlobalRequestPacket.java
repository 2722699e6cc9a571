package trans;

import arch.Bool;
import arch.UTF8String;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.Formatter;

/**
 * The Class GlobalRequestPacket.
 */
public class GlobalRequestPacket extends PayloadPacket {

	/** The request type. */
	private UTF8String requesttype_;

	/** The reply expected. */
	private Bool replyexpected_;

    /**
     * Instantiates a new global request packet.
     *
     * @param payload the payload
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public GlobalRequestPacket(byte[] payload) throws IOException {
        // Fields are filled when the payload is parsed through readFrom.
        super(payload);
    }

	/* (non-Javadoc)
	 * @see trans.PayloadPacket#format(util.Formatter)
	 */
	@Override
	protected void format(Formatter f) {
		super.format(f);
		f.addDescriptionAndValue("Request Type:", requesttype_);
		f.addDescriptionAndValue("Reply Expected:", replyexpected_);
	}

	/* (non-Javadoc)
	 * @see trans.PayloadPacket#getRealSize()
	 */
	@Override
	public int getRealSize() {
		return super.getRealSize()
			+ requesttype_.getRealSize()
			+ replyexpected_.getRealSize();
	}

	/* (non-Javadoc)
	 * @see trans.PayloadPacket#readFrom(java.io.InputStream)
	 */
	@Override
	public void readFrom(InputStream is) throws IOException {
		super.readFrom(is);
		// Request type comes before the reply flag, matching writeTo.
		requesttype_ = new UTF8String(is);
		replyexpected_ = new Bool(is);
	}

    /**
     * Reply required.
     *
     * @return true, if successful
     */
    public boolean replyRequired() {
        // Valid only after the packet has been parsed from a payload.
        return replyexpected_.booleanValue();
    }	

	/* (non-Javadoc)
	 * @see trans.PayloadPacket#writeTo(java.io.OutputStream)
	 */
	@Override
	public void writeTo(OutputStream os) throws IOException {
		super.writeTo(os);
		requesttype_.writeTo(os);
		replyexpected_.writeTo(os);
	}
}
