/*
 * Base for SSH message payloads whose first byte is the message ID. Subclasses extend readFrom and
 * writeTo to handle their own fields after calling the super method, and extend format and
 * getRealSize the same way. toByteArray builds on writeTo, and toString builds on format.
 */
package trans;

import arch.MsgID;
import arch.SSHData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import util.Formatter;

public abstract class PayloadPacket implements SSHData {
	/**
	 * One formatter shared by every packet; toString resets it before each use.
	 */
	private final static Formatter FORMATTER = new Formatter();
	
	private MsgID messageid;
	
	public PayloadPacket(MsgID msgid) {
		this.messageid = msgid;
	}

	public PayloadPacket(byte[] payload) throws IOException {
		this(new ByteArrayInputStream(payload));
	}
	
	/**
	 * The readFrom called here is the subclass override, so it runs before that subclass's own
	 * field initializers.
	 */
	private PayloadPacket(InputStream in) throws IOException {
		readFrom(in);
	}
	
	protected void format(Formatter fmt) {
		fmt.addDescriptionOnly(getClass().getSimpleName() + ':');
		fmt.nextIndent();
		{
			// Shows the enum name with the ID byte in two-digit hex.
			fmt.addDescriptionAndValue("Message:",
					String.format("%s (0x%02X)", messageid.name(), messageid.toByte(), messageid.toByte()));
		}
	}
	
	public MsgID getMessageID() {
		return messageid;
	}
	
	public int getRealSize() {
		return messageid.getRealSize();
	}
	
	public void readFrom(InputStream in) throws IOException {
		messageid = MsgID.valueOf(in.read());
	}
	
	protected void setMessageID(MsgID msgid) {
		this.messageid = msgid;
	}
	
	/**
	 * Collects whatever writeTo emits into an in-memory stream and returns those bytes;
	 * Transport.write uses this to get the payload.
	 */
	public final byte[] toByteArray() {
		ByteArrayOutputStream target = new ByteArrayOutputStream();
		try {
			writeTo(target);
		} catch (IOException e) {}
		return target.toByteArray();
	}
	
	@Override
	public String toString() {
		format(FORMATTER.reset());
		return FORMATTER.toString();
	}

	public void writeTo(OutputStream out) throws IOException {
		messageid.writeTo(out);
	}
}
