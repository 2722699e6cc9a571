/*
 * Message signalling that no more data will be sent on a channel. Channel sends it from EOF() or
 * close() with the server's channel number, and the byte-array constructor covers received ones.
 * Only the recipient channel follows the base fields.
 */
package connect;

import arch.MsgID;
import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import trans.PayloadPacket;

import util.Formatter;

public class ChannelEOFPacket extends PayloadPacket
{
    private Uint32 recipientChannel;

    public ChannelEOFPacket(byte[] packet) throws IOException
    {
        super(packet);
    }

    public ChannelEOFPacket(Uint32 recipientChannel)
    {
        super(MsgID.CHANNEL_EOF);
        this.recipientChannel = recipientChannel;
    }

    @Override
    protected void format(Formatter formatter)
    {
        super.format(formatter);
        formatter.addRecipientChannel(recipientChannel);
    }

    @Override
    public int getRealSize()
    {
        return super.getRealSize() + recipientChannel.getRealSize();
    }

    @Override
    public void readFrom(InputStream inputStream) throws IOException
    {
        super.readFrom(inputStream);
        // The recipient channel is read after the base fields, the same order writeTo and
        // getRealSize use.
        recipientChannel = new Uint32(inputStream);
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException
    {
        super.writeTo(outputStream);
        recipientChannel.writeTo(outputStream);
    }
}
