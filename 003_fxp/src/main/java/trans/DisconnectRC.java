package trans;

import arch.SSHData;
import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Enum DisconnectRC.
 */
public enum DisconnectRC implements SSHData {
	
	/** The host not allowed to connect. */
	HOST_NOT_ALLOWED_TO_CONNECT(1),
	
	/** The protocol error. */
	PROTOCOL_ERROR(2),
	
	/** The key exchange failed. */
	KEY_EXCHANGE_FAILED(3),
	
	/** The reserved. */
	RESERVED(4),
	
	/** The mac error. */
	MAC_ERROR(5),
	
	/** The compression error. */
	COMPRESSION_ERROR(6),
	
	/** The service not available. */
	SERVICE_NOT_AVAILABLE(7),
	
	/** The protocol version not supported. */
	PROTOCOL_VERSION_NOT_SUPPORTED(8),
	
	/** The host key not verifiable. */
	HOST_KEY_NOT_VERIFIABLE(9),
	
	/** The connection lost. */
	CONNECTION_LOST(10),
	
	/** The by application. */
	BY_APPLICATION(11),
	
	/** The too many connections. */
	TOO_MANY_CONNECTIONS(12),
	
	/** The auth cancelled by user. */
	AUTH_CANCELLED_BY_USER(13),
	
	/** The no more auth methods available. */
	NO_MORE_AUTH_METHODS_AVAILABLE(14),
	
	/** The illegal user name. */
	ILLEGAL_USER_NAME(15);

	/** The value. */
	private final Uint32 value;

	/**
	 * From uint32.
	 *
	 * @param value the value
	 * @return the disconnect rc
	 */
	public static DisconnectRC fromUint32(Uint32 value) {
		// Codes with no matching constant, such as 0 or 99, fall back to BY_APPLICATION instead of
		// failing.
		DisconnectRC rc = BY_APPLICATION;
		for (DisconnectRC rc2 : DisconnectRC.values()) {
			// Compared by longValue because Uint32 instances are distinct objects for equal codes.
			if (rc2.toUint32().longValue() == value.longValue()) {
				rc = rc2;
				break;
			}
		}
		return rc;
	}

	/**
	 * Read from.
	 *
	 * @param is the is
	 * @return the disconnect rc
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static DisconnectRC readFrom(InputStream is) throws IOException {
		return fromUint32(new Uint32(is));
	}

	/**
	 * To uint32.
	 *
	 * @param rc the rc
	 * @return the uint32
	 */
	@SuppressWarnings("unused")
	public static Uint32 toUint32(DisconnectRC rc) {
		return rc.value;
	}

	/**
	 * Instantiates a new disconnect rc.
	 *
	 * @param code the code
	 */
	DisconnectRC(int code) {
		// Each constant keeps its own Uint32, which is written as four bytes.
		this.value = new Uint32(code);
	}

	/* (non-Javadoc)
	 * @see arch.SSHData#getRealSize()
	 */
	public int getRealSize() {
		return this.value.getRealSize();
	}

	/**
	 * To uint32.
	 *
	 * @return the uint32
	 */
	public Uint32 toUint32() {
		return this.value;
	}

	/* (non-Javadoc)
	 * @see arch.SSHData#writeTo(java.io.OutputStream)
	 */
	@Override
	public void writeTo(OutputStream os) throws IOException {
		this.value.writeTo(os);
	}
}
