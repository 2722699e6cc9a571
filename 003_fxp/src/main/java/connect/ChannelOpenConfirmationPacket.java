/*
 * Server reply accepting a channel open. Only parsing is supported: readFrom fills all four fields
 * in wire order, and there is no writeTo override. The Channel constructor takes senderChannel as
 * its server channel number, initialWindowSize as the starting outgoing credit and
 * maximumPacketSize as the outgoing packet limit. The recipient channel is the client's own number
 * echoed back.
 */
package connect;

import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;

import trans.PayloadPacket;

import util.Formatter;

public class ChannelOpenConfirmationPacket extends PayloadPacket
{
    private Uint32 recipientChannel;
    private Uint32 senderChannel;
    private Uint32 initialWindowSize;
    private Uint32 maximumPacketSize;

    public ChannelOpenConfirmationPacket(byte[] packet) throws IOException
    {
        super(packet);
    }

    @Override
    protected void format(Formatter formatter)
    {
        super.format(formatter);
        formatter.addRecipientChannel(recipientChannel);
        formatter.addDescriptionAndValue("Sender Channel:", senderChannel);
        formatter.addDescriptionAndValue("Initial Window Size:", initialWindowSize);
        formatter.addDescriptionAndValue("Maximum Packet Size:", maximumPacketSize);
    }

    public Uint32 getInitialWindowSize()
    {
        return initialWindowSize;
    }

    public Uint32 getMaximumPacketSize()
    {
        return maximumPacketSize;
    }

    @Override
    public int getRealSize()
    {
        return super.getRealSize() + recipientChannel.getRealSize() + senderChannel.getRealSize()
                + initialWindowSize.getRealSize() + maximumPacketSize.getRealSize();
    }

    public Uint32 getRecipientChannel()
    {
        return recipientChannel;
    }

    /**
     * The server's number for the channel, which outgoing channel packets must use as their
     * recipient.
     */
    public Uint32 getSenderChannel()
    {
        return senderChannel;
    }

    @Override
    public void readFrom(InputStream inputStream) throws IOException
    {
        super.readFrom(inputStream);
        // The order is fixed by the wire layout: recipient, sender, window, then packet size.
        recipientChannel = new Uint32(inputStream);
        senderChannel = new Uint32(inputStream);
        initialWindowSize = new Uint32(inputStream);
        maximumPacketSize = new Uint32(inputStream);
    }
}
