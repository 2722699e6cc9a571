/*
 * Wraps one SSH session channel on a shared Connection. The constructor takes a local channel
 * number from the connection's pool, sends a channel open request and either records the server's
 * channel, window and packet limit or hands the number back and throws. After that, callers send
 * and receive through write() and read(). These two keep the two flow-control windows up to date
 * and consume EOF, CLOSE and window-adjust messages. close() sends EOF and CLOSE, waits for the
 * server's CLOSE and returns the number to the pool.
 */
package connect;

import arch.MsgID;
import arch.Uint32;

import java.io.IOException;
import java.io.InterruptedIOException;

import ssh.Connection;

import trans.DisconnectPacket;
import trans.DisconnectRC;
import trans.PayloadPacket;

public class Channel
{
    /**
     * Window credit of 2097152 bytes (2 * 1024 * 1024). It is offered to the server at open, and
     * each window adjust the client sends adds it back. The Uint32 copy holds the same amount in
     * wire form.
     */
    private static final long windowAdjustLong = 2 * 1024 * 1024;
    private static final Uint32 windowAdjustUint32 = new Uint32(windowAdjustLong);

    /**
     * Local channel number taken from the pool in the constructor. close() or a failed open
     * returns it to the pool.
     */
    private Uint32 clientChannel;
    /**
     * Bytes the server may still send before the client grants more credit. read() lowers it and
     * write() raises it for each window adjust.
     */
    private final WindowSize clientWindowSize = new WindowSize(windowAdjustLong);
    /**
     * Packet size limit advertised in the open request. It is also the floor below which the
     * client window is topped up.
     */
    private final long clientMaxPktSize = 32781L;

    /**
     * The server's number for this channel, copied from the open confirmation and used as the
     * recipient in every outgoing channel packet.
     */
    private Uint32 serverChannel;
    /**
     * Remaining credit for outgoing data. It starts at the server's initial window, write() lowers
     * it and read() raises it on incoming window adjusts.
     */
    private final WindowSize serverWindowSize = new WindowSize();
    private long serverMaxPktSize;

    /**
     * isOpen gates read() and close(). sentEOF stops EOF() from sending twice. receivedCLOSE tells
     * close() whether it must still wait for the server's CLOSE.
     */
    private boolean isOpen;
    private boolean sentEOF;
    private boolean receivedEOF;
    private boolean receivedCLOSE;
    private boolean receivedEXIT_STATUS;

    private ChannelNumbers channelNumbers;
    private Connection connection;

    public Channel(Connection conn) throws IOException
    {
        connection = conn;
        channelNumbers = conn.getChannelNumbers();
        clientChannel = channelNumbers.poll();

        PayloadPacket reply;
        // Only one reply is read. Any message other than confirmation or failure at this point
        // counts as a protocol error.
        connection.write(new ChannelOpenPacket(ChannelType.SESSION, clientChannel, windowAdjustUint32, new Uint32(clientMaxPktSize)));
        reply = connection.read();

        if (reply.getMessageID() == MsgID.CHANNEL_OPEN_CONFIRMATION)
        {
            isOpen = true;

            sentEOF = false;
            receivedEOF = false;
            receivedCLOSE = false;
            receivedEXIT_STATUS = false;

            // The cast relies on the connection having decoded a confirmation message ID into a
            // ChannelOpenConfirmationPacket.
            ChannelOpenConfirmationPacket packet = (ChannelOpenConfirmationPacket)reply;
            serverChannel = packet.getSenderChannel();
            serverWindowSize.increase(packet.getInitialWindowSize().longValue());
            serverMaxPktSize = packet.getMaximumPacketSize().longValue();
        }
        else
        {
            isOpen = false;
            // The unused number goes back to the pool before either exception is thrown, so a
            // failed open does not use up a channel number.
            channelNumbers.add(clientChannel);

            if (reply.getMessageID() == MsgID.CHANNEL_OPEN_FAILURE)
            {
                ChannelOpenFailurePacket opFailPkt = (ChannelOpenFailurePacket)reply;

                // The exception message is the failure reason's enum name, for example
                // CONNECT_FAILED.
                throw new IOException(opFailPkt.getReasonCode().name());
            }
            else
            {
                DisconnectRC rc = DisconnectRC.PROTOCOL_ERROR;
                // The server is told the connection is being dropped for a protocol error before
                // the exception is raised.
                connection.write(new DisconnectPacket(rc, "CHANNEL_OPEN_xxx message expected"));
                throw new IOException(rc.name());
            }
        }
    }

    public void close() throws IOException
    {
        if (isOpen)
        {
            // EOF goes out first unless EOF() already sent it.
            if (!sentEOF)
            {
                connection.write(new ChannelEOFPacket(serverChannel));
            }

            ChannelClosePacket packet = new ChannelClosePacket(serverChannel);
            connection.write(packet);

            // Reads and discards incoming packets, including any pending data, until the server's
            // CLOSE arrives. If read() already saw CLOSE, it skips waiting.
            if (!receivedCLOSE)
            {
                while (connection.read().getMessageID() != MsgID.CHANNEL_CLOSE);
            }
            isOpen = false;
            channelNumbers.add(clientChannel);
        }
    }

    public Uint32 getRecipientChannel()
    {
        return serverChannel;
    }

    public boolean isOpen()
    {
        return isOpen;
    }

    public boolean isEOF()
    {
        return receivedEOF;
    }

    public boolean isEXIT_STATUS()
    {
        return receivedEXIT_STATUS;
    }

    public void receivedEXIT_STATUS()
    {
        receivedEXIT_STATUS = true;
    }

    /**
     * Signals the end of outgoing data. Repeated calls send only one EOF packet.
     */
    public void EOF() throws IOException
    {
        if (!sentEOF)
        {
            connection.write(new ChannelEOFPacket(serverChannel));
            sentEOF = true;
        }
    }

    /**
     * Returns the next packet the caller must handle itself, such as data or channel requests.
     * EOF, CLOSE and window adjusts are absorbed, and the loop keeps reading. It returns null once
     * the channel is closed or a CLOSE arrives, including a CLOSE that arrives during this call.
     */
    public PayloadPacket read() throws IOException
    {
        PayloadPacket reply = null;

        while (isOpen && !receivedCLOSE && (reply == null))
        {
            reply = connection.read();
            
            switch (reply.getMessageID())
            {
            case CHANNEL_EXTENDED_DATA:
            case CHANNEL_DATA:
                {
                    long dataSize;

                    // The exact class is compared, so only a plain ChannelDataPacket takes this
                    // branch. Anything else with these message IDs is cast as extended data.
                    if (reply.getClass() == ChannelDataPacket.class)
                    {
                        dataSize = ((ChannelDataPacket)reply).getDataSize();
                    }
                    else
                    {
                        dataSize = ((ChannelExtendedDataPacket)reply).getDataSize();
                    }

                    // The incoming byte count is charged against the window the client granted. An
                    // interrupt there becomes an InterruptedIOException.
                    try
                    {
                        clientWindowSize.decrease(dataSize);
                    }
                    catch (InterruptedException e1)
                    {
                        e1.printStackTrace();
                        throw new InterruptedIOException("ERROR:  Interrupt when decreasing client data window size.");
                    }

                    // Grow the client window again before it drops below one full packet
                    while (clientWindowSize.value() < clientMaxPktSize)
                    {
                        // Each adjust goes through write(), which adds 2097152 to the client
                        // window and so ends the loop. For example, 30000 left is below 32781, and
                        // one adjust raises it to 2127152.
                        PayloadPacket windowAdjustPkt = new ChannelWindowAdjustPacket(serverChannel, windowAdjustUint32);
                        write(windowAdjustPkt);
                    }
                }
                break;

            case CHANNEL_EOF:
                receivedEOF = true;
                reply = null;
                break;

            case CHANNEL_CLOSE:
                // A CLOSE also implies EOF, so isEOF() reports true after either message.
                receivedEOF = true;
                receivedCLOSE = true;
                reply = null;
                break;

            case CHANNEL_WINDOW_ADJUST:
                {
                    long longValue;

                    longValue = ((ChannelWindowAdjustPacket)reply).getBytesToAdd().longValue();
                    // The server's granted credit is added to the outgoing window, which raises
                    // getMaxOutDataSize().
                    serverWindowSize.increase(longValue);
                    reply = null;
                }
                break;

            // Any other message is returned to the caller unchanged.
            default:
                {
                }
                break;
            }
        }

        return reply;
    }

    /**
     * Updates the windows for the packet, then hands it to the connection and returns the
     * connection's result. For data, the client window is topped up before the byte count is taken
     * from the server window. An interrupt during that decrease becomes an InterruptedIOException.
     */
    public PayloadPacket write(PayloadPacket packet) throws IOException
    {
        switch (packet.getMessageID())
        {
        case CHANNEL_DATA:
        case CHANNEL_EXTENDED_DATA:
            {
                while (clientWindowSize.value() < clientMaxPktSize)
                {
                    PayloadPacket windowAdjustPkt = new ChannelWindowAdjustPacket(serverChannel, windowAdjustUint32);
                    write(windowAdjustPkt);
                }

                long dataSize;

                if (packet instanceof ChannelDataPacket)
                {
                    dataSize = ((ChannelDataPacket)packet).getDataSize();
                }
                else
                {
                    dataSize = ((ChannelExtendedDataPacket)packet).getDataSize();
                }

                try
                {
                    serverWindowSize.decrease(dataSize);
                }
                catch (InterruptedException e1)
                {
                    throw new InterruptedIOException("ERROR: Interrupt while waiting for server data window size to increase.");
                }
            }
            break;

        case CHANNEL_WINDOW_ADJUST:
            // The client window always grows by the fixed 2097152, whatever amount the adjust
            // packet carries. Adjusts built in this class carry that same amount.
            clientWindowSize.increase(windowAdjustLong);
            break;

        default:
            {
            }
            break;
        }

        return connection.write(packet);
    }

    /**
     * Largest payload that fits both the server's packet limit and its remaining window. For
     * example, a limit of 32768 with 10000 left gives 10000.
     */
    public long getMaxOutDataSize()
    {
        return Math.min(serverMaxPktSize, serverWindowSize.value());
    }

    public long getMaxInDataSize()
    {
        return clientMaxPktSize;
    }

    public long getClientWindowSize()
    {
        return clientWindowSize.value();
    }
}
