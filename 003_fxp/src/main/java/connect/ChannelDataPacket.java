/*
 * Carries a block of channel data addressed to a recipient channel. Outgoing packets are built
 * from raw bytes or from a UTF8String, which is stored as its bytes. Received ones are filled by
 * readFrom. Channel uses getDataSize to charge the data against the flow-control windows, and
 * getStringValue or getBinaryValue give the payload back in either form.
 */
package connect;

import arch.BinaryString;
import arch.MsgID;
import arch.UTF8String;
import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import trans.PayloadPacket;

import util.Formatter;

public class ChannelDataPacket extends PayloadPacket
{
    private Uint32 recipientChannel;
    private BinaryString data;

    public ChannelDataPacket(byte[] packet) throws IOException
    {
        super(packet);
    }

    public ChannelDataPacket(Uint32 recipientChannel, UTF8String data)
    {
        super(MsgID.CHANNEL_DATA);

        this.recipientChannel = recipientChannel;
        // Text is kept as raw bytes, so both constructors produce the same binary encoding on the
        // wire.
        this.data = new BinaryString(data.toByteArray());
    }

    public ChannelDataPacket(Uint32 recipientChannel, byte[] data)
    {
        super(MsgID.CHANNEL_DATA);

        this.recipientChannel = recipientChannel;
        this.data = new BinaryString(data);
    }

    @Override
    protected void format(Formatter formatter)
    {
        super.format(formatter);
        formatter.addRecipientChannel(recipientChannel);
        formatter.addDescriptionAndData("Data:", data.getByteArray(), 128);
    }

    public BinaryString getBinaryValue()
    {
        return data;
    }

    /**
     * The size reported by the BinaryString itself. Channel charges this figure against the
     * windows in both directions.
     */
    public int getDataSize()
    {
        return data.getRealSize();
    }

    @Override
    public int getRealSize()
    {
        return super.getRealSize() + recipientChannel.getRealSize() + data.getRealSize();
    }

    public UTF8String getStringValue()
    {
        return new UTF8String(data.getByteArray());
    }

    @Override
    public void readFrom(InputStream inputStream) throws IOException
    {
        // Field order here must match writeTo: recipient channel, then the data string.
        super.readFrom(inputStream);
        recipientChannel = new Uint32(inputStream);
        data = new BinaryString(inputStream);
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException
    {
        super.writeTo(outputStream);
        recipientChannel.writeTo(outputStream);
        data.writeTo(outputStream);
    }
}
