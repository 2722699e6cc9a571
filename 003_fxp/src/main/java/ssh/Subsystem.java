package ssh;

import arch.Uint32;

import connect.Channel;
import connect.ChannelDataPacket;
import connect.ChannelExitStatusPacket;
import connect.ChannelExtendedDataPacket;
import connect.ChannelRequestPacket;
import connect.ChannelStartSubsystemPacket;
import connect.RequestType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import trans.DisconnectPacket;
import trans.DisconnectRC;
import trans.PayloadPacket;

/**
 * The Class Subsystem.
 */
public class Subsystem {

	/** The exit status. */
	private long exitStatus;

	/** The stdout. */
	private String stdout;

	/** The stderr. */
	private String stderr;

	/** The is success. */
	private boolean isSuccess;

	/** The channel. */
	protected Channel channel;

	/** The recipient channel. */
	private Uint32 recipientChannel = new Uint32();

	/**
	 * Instantiates a new subsystem.
	 *
	 * @param connection the connection
	 * @param subsystem the subsystem
	 * @param other the other
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public Subsystem(Connection connection, String subsystem, String other) throws IOException {

		// Open channel
		this.channel = new Channel(connection);
		// The recipient id must be taken before any packet is written, since every data and
		// request packet on this channel is addressed with it.
		this.recipientChannel = channel.getRecipientChannel();

		// Write out subsystem request
		this.channel.write(new ChannelStartSubsystemPacket(this.recipientChannel, true, subsystem));

		// Get the response
		PayloadPacket reply = channel.read();
		// Reset before the switch so a thrown exception never leaves a stale success flag.
		this.isSuccess = false;
		switch(reply.getMessageID()) {
		case CHANNEL_SUCCESS:
			this.isSuccess = true;
			break;
		case CHANNEL_FAILURE:
			this.isSuccess = false;
			break;

		// Any reply other than success or failure ends the whole connection with PROTOCOL_ERROR
		// and then throws, so the caller never gets a half-opened subsystem.
		default:
			DisconnectRC reasonCode = DisconnectRC.PROTOCOL_ERROR;
			channel.write(new DisconnectPacket(reasonCode, "Expected CHANNEL_FAILURE or CHANNEL_SUCCESS"));
			throw new IOException("Expected CHANNEL_FAILURE or CHANNEL_SUCCESS");
		}

		// Empty strings rather than null, so later appends to stderr never hit a null.
		this.stdout = "";
		this.stderr = "";
	}

	 /**
 	 * Write.
 	 *
 	 * @param bytes the bytes
 	 * @throws IOException Signals that an I/O exception has occurred.
 	 */
 	public void write(byte[] bytes) throws IOException {
		// Each write is framed with a four-byte length before the bytes; a 5-byte message goes out
		// as 9 bytes, length 5 then the data.
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		(new Uint32(bytes.length)).writeTo(bytesOut);
		bytesOut.write(bytes);
		channel.write(new ChannelDataPacket(this.recipientChannel, bytesOut.toByteArray()));
	 }

	 /**
 	 * Read.
 	 *
 	 * @return the byte[]
 	 * @throws IOException Signals that an I/O exception has occurred.
 	 */
 	public byte[] read() throws IOException {
		 // Stays null for extended data and exit-status requests, so callers must expect null from
		 // those reads.
		 byte[] integrated_data = null;
		 PayloadPacket reply = channel.read();
		 switch(reply.getMessageID()) {
		 case CHANNEL_DATA:
			integrated_data = ((ChannelDataPacket)reply).getBinaryValue().getByteArray();
			 break;
		 case CHANNEL_EXTENDED_DATA:
			 // Extended data is appended to stderr, not returned to the caller.
			 this.stderr += ((ChannelExtendedDataPacket)reply).getData().toString();
			 break;
		 case CHANNEL_REQUEST:
			 if (((ChannelRequestPacket)reply).getRequestType() == RequestType.EXIT_STATUS) {
				// Only exit-status is accepted as a request here; any other request type
				// disconnects the connection and throws.
				channel.receivedEXIT_STATUS();
				this.exitStatus = ((ChannelExitStatusPacket)reply).getExitStatus().longValue();

			} else {
				System.err.println("Unexpected Request Type: " + ((ChannelRequestPacket)reply).getRequestType());
				 DisconnectRC reasonCode = DisconnectRC.PROTOCOL_ERROR;
				channel.write(new DisconnectPacket(reasonCode, "Expected CHANNEL_REQUEST of exit-status"));
				throw new IOException("Expected CHANNEL_REQUEST of exit-status");
			 }
			 break;
		 default:
			// Any other message type also disconnects with PROTOCOL_ERROR and throws.
			System.err.println("Unexpected Message ID: " + reply.getMessageID());
			DisconnectRC reasonCode = DisconnectRC.PROTOCOL_ERROR;
			channel.write(new DisconnectPacket(reasonCode, "Expected CHANNEL_REQUEST of exit-status"));
			throw new IOException("Expected CHANNEL_REQUEST of exit-status");
		 }

		 return integrated_data;
	 }

	 /**
 	 * Gets the exit status.
 	 *
 	 * @return the exit status
 	 */
 	public long getExitStatus() {
		 return this.exitStatus;
	 }

	 /**
 	 * Gets the stderr.
 	 *
 	 * @return the stderr
 	 */
 	public String getStderr() {
		 return this.stderr;
	 }

	 /**
 	 * Gets the stdout.
 	 *
 	 * @return the stdout
 	 */
 	public String getStdout() {
		 return this.stdout;
	 }

	 /**
 	 * Checks if is success.
 	 *
 	 * @return true, if is success
 	 */
 	public boolean isSuccess() {
		 return this.isSuccess;
	 }

    /**
     * Gets the client window size.
     *
     * @return the client window size
     */
    public long getClientWindowSize() {
        return channel.getClientWindowSize();
    }
}
