/*
 * Message telling the server that a channel is closed, addressed by the recipient's channel
 * number. Channel.close() builds one with the server's number. The other constructor parses a
 * received packet, and readFrom fills the field.
 */
package connect;

import arch.MsgID;
import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import trans.PayloadPacket;

import util.Formatter;

public class ChannelClosePacket extends PayloadPacket
{
    private Uint32 recipientChannel;

    public ChannelClosePacket(byte[] packet) throws IOException
    {
        super(packet);
    }

    public ChannelClosePacket(Uint32 recipientChannel)
    {
        super(MsgID.CHANNEL_CLOSE);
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
