package arch;

import java.io.IOException;
import java.io.OutputStream;

/**
 * SSH message numbers (RFC 4250 section 4.1). Where two messages share a number, valueOf gives
 * the first; the packet class that knows the context sets the other.
 */
public enum MsgID implements SSHData {
	UNKNOWN(0),
	DISCONNECT(1),
	IGNORE(2),
	DEBUG(4),
	SERVICE_REQUEST(5),
	SERVICE_ACCEPT(6),
	KEXINIT(20),
	NEWKEYS(21),
	KEXDH_INIT(30),
	KEXDH_REPLY(31),
	KEX_DH_GEX_GROUP(31),
	KEX_DH_GEX_INIT(32),
	KEX_DH_GEX_REPLY(33),
	KEX_DH_GEX_REQUEST(34),
	USERAUTH_REQUEST(50),
	USERAUTH_FAILURE(51),
	USERAUTH_SUCCESS(52),
	USERAUTH_BANNER(53),
	USERAUTH_CHANGEREQ(60),
	USERAUTH_PK_OK(60),
	GLOBAL_REQUEST(80),
	REQUEST_FAILURE(82),
	CHANNEL_OPEN(90),
	CHANNEL_OPEN_CONFIRMATION(91),
	CHANNEL_OPEN_FAILURE(92),
	CHANNEL_WINDOW_ADJUST(93),
	CHANNEL_DATA(94),
	CHANNEL_EXTENDED_DATA(95),
	CHANNEL_EOF(96),
	CHANNEL_CLOSE(97),
	CHANNEL_REQUEST(98),
	CHANNEL_SUCCESS(99),
	CHANNEL_FAILURE(100);

	/**
	 * The table has a slot for every byte value, so valueOf can never index out of range.
	 */
	private static final MsgID[] BYVALUE = new MsgID[256];

	static {
		// values() runs in declaration order, so for a shared number the first constant keeps the
		// slot: KEXDH_REPLY over KEX_DH_GEX_GROUP, USERAUTH_CHANGEREQ over USERAUTH_PK_OK.
		for (MsgID id : values()) {
			if (BYVALUE[id.value] == null) {
				BYVALUE[id.value] = id;
			}
		}
	}

	/**
	 * Numbers with no constant (and -1 at end of stream) give UNKNOWN.
	 */
	public static MsgID valueOf(int value) {
		// The mask keeps the index in 0 to 255; -1 becomes 255, which has no constant.
		MsgID id = BYVALUE[value & 0xFF];
		return id == null ? UNKNOWN : id;
	}

	private final int value;

	MsgID(int value) {
		this.value = value;
	}

	public byte toByte() {
		return (byte) value;
	}

	public int getRealSize() {
		return 1;
	}

	public void writeTo(OutputStream out) throws IOException {
		// OutputStream.write sends only the low eight bits of value.
		out.write(value);
	}
}
