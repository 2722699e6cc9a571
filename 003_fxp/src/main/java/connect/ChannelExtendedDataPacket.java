/*
 * Carries extended channel data: a recipient channel, a data type code and a string. Outgoing
 * packets always use type code 1. Received ones keep whatever code the peer sent. The payload is
 * held as a UTF8String rather than raw bytes. Channel calls getDataSize, as it does for plain
 * data, to charge the bytes against its flow-control windows.
 */
package connect;

import arch.MsgID;
import arch.UTF8String;
import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import trans.PayloadPacket;

import util.Formatter;

public class ChannelExtendedDataPacket extends PayloadPacket
{
    private Uint32 recipientChannel;
    private Uint32 dataTypeCode;
    private UTF8String data;

    public ChannelExtendedDataPacket(byte[] packet) throws IOException
    {
        super(packet);
    }

    public ChannelExtendedDataPacket(Uint32 recipientChannel, UTF8String data)
    {
        super(MsgID.CHANNEL_EXTENDED_DATA);

        this.recipientChannel = recipientChannel;
        // Fixed at 1 for every packet built here, and the caller cannot choose another code.
        dataTypeCode = new Uint32(1);
        this.data = data;
    }

    @Override
    protected void format(Formatter formatter)
    {
        super.format(formatter);
        formatter.addRecipientChannel(recipientChannel);
        formatter.addDescriptionAndValue("Data Type Code:", dataTypeCode);
        formatter.addDescriptionAndValue("Data:", data);
    }

    public UTF8String getData()
    {
        return data;
    }

    public int getDataSize()
    {
        // The string's own encoded size, the figure Channel uses for window accounting.
        return data.getRealSize();
    }

    @Override
    public int getRealSize()
    {
        return super.getRealSize() + recipientChannel.getRealSize() + dataTypeCode.getRealSize()
                + data.getRealSize();
    }

    @Override
    public void readFrom(InputStream inputStream) throws IOException
    {
        // Fields are read in wire order: channel, type code, then data. This matches writeTo and
        // getRealSize.
        super.readFrom(inputStream);
        recipientChannel = new Uint32(inputStream);
        dataTypeCode = new Uint32(inputStream);
        data = new UTF8String(inputStream);
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException
    {
        super.writeTo(outputStream);
        recipientChannel.writeTo(outputStream);
        dataTypeCode.writeTo(outputStream);
        data.writeTo(outputStream);
    }
}
