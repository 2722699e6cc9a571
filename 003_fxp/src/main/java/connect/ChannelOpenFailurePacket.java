/*
 * Server reply refusing a channel open. Only parsing is supported. The reason code is decoded
 * through ChannelOpenFailureRC, which maps unknown codes to ADMINISTRATIVELY_PROHIBITED. The
 * Channel constructor uses the reason's name as its exception message.
 */
package connect;

import arch.UTF8String;
import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;

import trans.PayloadPacket;

import util.Formatter;

public class ChannelOpenFailurePacket extends PayloadPacket
{
    private Uint32 recipientChannel;
    private ChannelOpenFailureRC reasonCode;
    private UTF8String description;
    private UTF8String language;

    public ChannelOpenFailurePacket(byte[] packet) throws IOException
    {
        super(packet);
    }

    @Override
    protected void format(Formatter formatter)
    {
        // The formatted output lists the reason, description and language but not the recipient
        // channel.
        super.format(formatter);
        formatter.addDescriptionAndValue("Reason Code:", reasonCode);
        formatter.addDescriptionAndValue("Description:", description);
        formatter.addDescriptionAndValue("Language:", language);
    }

    @Override
    public int getRealSize()
    {
        return super.getRealSize() + recipientChannel.getRealSize() + reasonCode.getRealSize()
                + description.getRealSize() + language.getRealSize();
    }

    public ChannelOpenFailureRC getReasonCode()
    {
        return reasonCode;
    }

    @Override
    public void readFrom(InputStream inputStream) throws IOException
    {
        super.readFrom(inputStream);
        recipientChannel = new Uint32(inputStream);
        // Read as a Uint32 and mapped to an enum constant, so an unlisted code cannot cause an
        // error here.
        reasonCode = ChannelOpenFailureRC.readFrom(inputStream);
        description = new UTF8String(inputStream);
        language = new UTF8String(inputStream);
    }
}
