package connect;

import arch.SSHData;
import arch.UTF8String;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This enum represents the SSH data type "request", which can be one of several
 * types.
 * 
 * @see ChannelRequestPacket
 */

public enum RequestType implements SSHData {

	/**
	 * This is the request for a pseudo-terminal associated with this session for
	 * the client or server.
	 */
	PTY_REQ("pty-req"),

	/**
	 * This is the request for an X11 forwarding channel (over this session) for the
	 * server or client.
	 */
	X11_REQ("x11-req"),

	/**
	 * This type can be used to pass environment variables to the session.
	 */
	ENV("env"),

	/**
	 * This RequestType indicates that the client's login shell should be run or the
	 * server's login shell should be run interactively over the session.
	 */
	SHELL("shell"),

	/**
	 * This request specifies that the server should execute the given command.
	 */
	EXEC("exec"),

	/**
	 * This request specifies that the server should start the specified subsystem.
	 */
	SUBSYSTEM("subsystem"),

	/**
	 * This request indicates that the client's local window dimensions have
	 * changed. The server should change its PTY's dimensions accordingly.
	 */
	WINDOW_CHANGE("window-change"),

	/**
	 * No description is given for this constant; its wire string is as written.
	 */
	XON_XOFF("xon-xoff"),
	/**
	 * This request indicates that a POSIX signal that occurred at the client should
	 * be sent to the corresponding process at the server.
	 */
	SIGNAL("signal"),

	/**
	 * This request indicates the exit status of the process run.
	 * 
	 */
	EXIT_STATUS("exit-status"),

	/**
	 * This request is the same as EXIT_STATUS but for if the process is terminated
	 * due to a signal.
	 * 
	 */
	EXIT_SIGNAL("exit-signal"),

	/**
	 * This request signals the end of writing (OpenSSH extension).
	 * 
	 */
	END_OF_WRITE("eow@openssh.com");

	/**
	 * This variable represents the value of the specific request type.
	 */
	private UTF8String value;

	/**
	 * Constructor.
	 * 
	 * @param value String passed here indicates the request type.
	 */
	private RequestType(String value) {
		// The wire string is encoded once per constant and shared by every packet that uses it.
		this.value = new UTF8String(value);
	}

	/**
	 * Gets the data field value.
	 * 
	 * @return the data field value in UTF8 string format.
	 */
	public UTF8String valueOf() {
		return value;
	}

	/**
	 * Returns the corresponding request type.
	 * 
	 * @param string The string representing the request type.
	 * @return the corresponding request type, or null if not supported.
	 */
	public static RequestType valueOf(UTF8String string) {

		// A linear scan is enough for this small, fixed set of constants.
		RequestType requestType = null;

		for (RequestType type : values()) {
			// The match is exact, so a differing case or any suffix yields no match.
			if (type.value.equals(string)) {
				requestType = type;
				break;
			}
		}

		// An unknown name is reported on standard error rather than thrown, so the caller receives
		// null. The string argument itself must not be null, or toString throws here.
		if (requestType == null) {
			System.err.println("Unexpected RequestType: " + string.toString());
		}

		return requestType;
	}

	/**
	 * Gets the encoded size of the request type.
	 * 
	 * @return Number of bytes constituting the request type.
	 */
	public int getRealSize() {
		// The size covers the whole encoded string, length prefix included, as UTF8String reports
		// it.
		return value.getRealSize();
	}

	/**
	 * Writes data to an Output Stream.
	 * 
	 * @param stream Represents the OutputStream to be written to.
	 * @throws IOException Exception thrown when reading/writing to/from the stream
	 *                     fails for some reason.
	 */
	public void writeTo(OutputStream stream) throws IOException {
		value.writeTo(stream);
	}

	/**
	 * Reads from an Input Stream.
	 * 
	 * @param stream Represents the InputStream to be read from.
	 * @return Data field value depending on what type of request is being made.
	 * @throws IOException Exception thrown when reading/writing to/from the stream
	 *                     fails for some reason.
	 */
	public static RequestType readFrom(InputStream stream) throws IOException {
		// The string is consumed from the stream even when no constant matches, so reading can
		// continue past an unsupported request.
		return valueOf(new UTF8String(stream));
	}
}
