/*
 * Runs one remote command on a new channel and keeps its results, all inside the constructor. The
 * constructor sends an exec request that asks for a reply, then reads the success or failure
 * answer. It then gathers standard output and error text until an exit-status request arrives,
 * drains any further data until the channel reports EOF, and closes the channel. Any unexpected
 * message sends a protocol-error disconnect and throws IOException, so no object is created. The
 * getters only return values set during construction.
 */
package ssh;

import arch.Uint32;

import connect.Channel;
import connect.ChannelDataPacket;
import connect.ChannelExecCommandPacket;
import connect.ChannelExitStatusPacket;
import connect.ChannelExtendedDataPacket;
import connect.ChannelFailurePacket;
import connect.ChannelRequestPacket;
import connect.RequestType;

import java.io.IOException;

import trans.DisconnectPacket;
import trans.DisconnectRC;
import trans.PayloadPacket;

public class CommandExecution {
    private long exitStatus;
    private String stdout;
    private String stderr;
    /**
     * True only when the server answered the exec request with CHANNEL_SUCCESS; output is still
     * gathered when it is false.
     */
    private boolean isSuccess;
    private Channel channel;

    public CommandExecution(Connection connection, String command, String description) throws IOException {
        channel = new Channel(connection);

        Uint32 recipientChannel;
        recipientChannel = channel.getRecipientChannel();

        // The true flag asks the server for a reply, which the read just below waits for.
        channel.write (new ChannelExecCommandPacket (recipientChannel, true, command));

        PayloadPacket response = channel.read();
        channel.EOF();
        isSuccess = false;
        switch (response.getMessageID()) {
            case CHANNEL_FAILURE:
                isSuccess = false;
                break;
            case CHANNEL_SUCCESS:
                isSuccess = true;
                break;
            default:
                // Any reply other than success or failure breaks the protocol, so the peer is told
                // why before the exception leaves the constructor.
                DisconnectRC rc = DisconnectRC.PROTOCOL_ERROR;
                channel.write(new DisconnectPacket(rc, "Expected CHANNEL_FAILURE or CHANNEL_SUCCESS"));
                throw new IOException("Expected CHANNEL_FAILURE or CHANNEL_SUCCESS");
        }
        // Start from empty strings because the fields begin as null, and appending to null would
        // put the text "null" in front of the output.
        stdout = "";
        stderr = "";
        PayloadPacket message;
        for (;;) {
            message = channel.read();
            // read() gives null only once the channel is closed, so no exit-status will follow
            if (message == null)
                throw new IOException("Channel closed before exit-status");
            switch (message.getMessageID()) {
                case CHANNEL_DATA: {
                    ChannelDataPacket c = (ChannelDataPacket) message;
                    stdout += c.getStringValue().toString();
                    break;
                }
                case CHANNEL_EXTENDED_DATA: {
                    ChannelExtendedDataPacket c = (ChannelExtendedDataPacket) message;
                    stderr += c.getData().toString();
                    break;

                }
                case CHANNEL_REQUEST: {
                    // Marks the channel so that the isEXIT_STATUS check at the end of the loop
                    // stops it; any other request type disconnects instead.
                    if (((ChannelRequestPacket) message).getRequestType() == RequestType.EXIT_STATUS) {
                        channel.receivedEXIT_STATUS();
                    } else {
                        System.err.println("Unexpected Request Type: " + ((ChannelRequestPacket) message).getRequestType());
                        channel.write(new DisconnectPacket(DisconnectRC.PROTOCOL_ERROR, "Expected CHANNEL_REQUEST of exit-status"));
                        throw new IOException("Expected CHANNEL_REQUEST of exit-status");
                    }
                    break;
                }
                default:
                    System.err.println("Unexpected Message ID: " + message.getMessageID());
                    channel.write(new DisconnectPacket(DisconnectRC.PROTOCOL_ERROR, "Expected CHANNEL_REQUEST of exit-status"));
                    throw new IOException("Expected CHANNEL_REQUEST of exit-status");

            }

            // Checked after every message; once true, message still holds the exit-status request,
            // which the cast below depends on.
            if (channel.isEXIT_STATUS())
                break;
        }
        ChannelExitStatusPacket c = (ChannelExitStatusPacket) message;
        exitStatus = c.getExitStatus().longValue();

        // Drain remaining output until the server sends EOF
       while (!channel.isEOF()) {
            PayloadPacket packet = channel.read();
            if (packet != null) {
                switch (packet.getMessageID()) {
                    case CHANNEL_DATA: {
                        ChannelDataPacket x = (ChannelDataPacket) packet;
                        stdout += x.getStringValue().toString();
                        continue;
                    }
                    case CHANNEL_EXTENDED_DATA: {
                        ChannelExtendedDataPacket x = (ChannelExtendedDataPacket) packet;
                        stderr += x.getData().toString();
                        continue;
                    }
                    case CHANNEL_REQUEST: {
                        ChannelRequestPacket request = (ChannelRequestPacket)packet;
                        // Requests other than exit-status are refused with CHANNEL_FAILURE, but
                        // only when the sender wants a reply; reading then goes on.
                        if (request.getRequestType() != RequestType.EXIT_STATUS) {
                            if (request.getWantReply()) {
                                channel.write(new ChannelFailurePacket(recipientChannel));
                            }
                            continue;
                        }
                        // This break leaves only the switch, so a repeated exit-status reaches the
                        // disconnect below, just as an unknown message ID does.
                        break;
                    }
                    default:
                        break;
                }
                // Reached only through break, never through continue, so only unknown messages or
                // a second exit-status end up here.
                DisconnectRC rc = DisconnectRC.PROTOCOL_ERROR;
                channel.write(new DisconnectPacket(rc, "Expected CHANNEL_DATA, CHANNEL_EXTENDED_DATA, or CHANNEL_EOF"));
                throw new IOException("Expected CHANNEL_DATA, CHANNEL_EXTENDED_DATA, or CHANNEL_EOF");
            }
        }

        channel.close();
    }

    public long getExitStatus() {
        return exitStatus;
    }

    public String getStderr() {
        return stderr;
    }

    public String getStdout() {
        return stdout;
    }

    /**
     * Reports only whether the exec request was accepted, not how the command ended; a command
     * that ran and exited with 1 still gives true here.
     */
    public boolean isSuccess() {
        return isSuccess;
    }
}
