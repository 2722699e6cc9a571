/*
 * Outgoing request to open a channel: channel type name, the client's channel number, the initial
 * window it grants and the largest packet it accepts. The Channel constructor sends one for a
 * session. The class only writes, and writeTo emits the fields in the same order getRealSize adds
 * them up.
 */
package connect;

import arch.MsgID;
import arch.UTF8String;
import arch.Uint32;

import java.io.IOException;
import java.io.OutputStream;

import trans.PayloadPacket;

import util.Formatter;

public class ChannelOpenPacket extends PayloadPacket
{
    private UTF8String channelType;
    private Uint32 senderChannel;
    private Uint32 initialWindowSize;
    private Uint32 maximumPacketSize;

    public ChannelOpenPacket(ChannelType channelType, Uint32 senderChannel, Uint32 initialWindowSize,
            Uint32 maxPacketSize)
    {
        super(MsgID.CHANNEL_OPEN);

        // The enum's valueOf() supplies the type name as a UTF8String for the wire.
        this.channelType = channelType.valueOf();
        this.senderChannel = senderChannel;
        this.initialWindowSize = initialWindowSize;
        this.maximumPacketSize = maxPacketSize;
    }

    @Override
    protected void format(Formatter formatter)
    {
        super.format(formatter);
        formatter.addDescriptionAndValue("Channel Type:", channelType);
        formatter.addDescriptionAndValue("Sender Channel:", senderChannel);
        formatter.addDescriptionAndValue("Initial Window Size:", initialWindowSize);
        formatter.addDescriptionAndValue("Maximum Packet Size:", maximumPacketSize);
    }

    @Override
    public int getRealSize()
    {
        return super.getRealSize() + channelType.getRealSize() + senderChannel.getRealSize()
                + initialWindowSize.getRealSize() + maximumPacketSize.getRealSize();
    }

    /**
     * The client's own channel number, which the server echoes as the recipient in its reply.
     */
    public Uint32 getSenderChannel()
    {
        return senderChannel;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException
    {
        // The order is fixed by the wire layout: type, sender channel, window, then packet size.
        super.writeTo(outputStream);
        channelType.writeTo(outputStream);
        senderChannel.writeTo(outputStream);
        initialWindowSize.writeTo(outputStream);
        maximumPacketSize.writeTo(outputStream);
    }
}
