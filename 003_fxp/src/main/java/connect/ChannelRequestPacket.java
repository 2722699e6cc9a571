/*
 * Base channel request: a recipient channel, a request type and a want-reply flag. Subclasses add
 * typed fields after these. Outgoing subclasses extend writeTo and getRealSize. For received
 * bytes, getInstance parses the base fields, then parses the same bytes again as the subclass for
 * the request type. Requests it cannot map stay as the base class, and a warning is logged for
 * them.
 */
package connect;

import arch.Bool;
import arch.MsgID;
import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import trans.PayloadPacket;

import util.Formatter;
import util.Trace;

public class ChannelRequestPacket extends PayloadPacket
{
    private Uint32 recipientChannel;
    private RequestType requestType;
    private Bool wantReply;

    /**
     * Parsing constructor used by getInstance. The fields are filled in readFrom.
     */
    public ChannelRequestPacket(byte[] packet) throws IOException
    {
        super(packet);
    }

    public ChannelRequestPacket(Uint32 recipientChannel, RequestType requestType, boolean wantReply)
    {
        super(MsgID.CHANNEL_REQUEST);

        this.recipientChannel = recipientChannel;
        this.requestType = requestType;
        // The flag is wrapped as a Bool so it can be written and sized like the other fields.
        this.wantReply = new Bool(wantReply);
    }

    @Override
    protected void format(Formatter formatter)
    {
        super.format(formatter);
        formatter.addRecipientChannel(recipientChannel);
        formatter.addDescriptionAndValue("Request Type:", requestType);
        formatter.addDescriptionAndValue("Want Reply:", wantReply);
    }

    public static ChannelRequestPacket getInstance(byte[] packet) throws IOException
    {
        // The first parse only discovers the request type. The chosen subclass parses the whole
        // byte array again.
        ChannelRequestPacket result = new ChannelRequestPacket(packet);
        // A type with no RequestType constant (reported by RequestType.valueOf) stays the base packet.
        if (result.requestType == null)
            return result;

        switch (result.requestType)
        {
        case EXIT_STATUS:
            result = new ChannelExitStatusPacket(packet);
            break;

        case END_OF_WRITE:
            result = new ChannelEndOfWritePacket(packet);
            break;

        // Known types without a subclass, such as EXEC or SUBSYSTEM when received, also land here.
        // They are returned as the base packet after the warning.
        default:
            Trace.logWarn("Unknown Channel Request Type: " + result.requestType.valueOf());
            break;
        }

        return result;
    }

    @Override
    public int getRealSize()
    {
        // Subclasses add their own trailing fields on top of this sum.
        return super.getRealSize() + recipientChannel.getRealSize() + requestType.getRealSize()
                + wantReply.getRealSize();
    }

    public RequestType getRequestType()
    {
        return requestType;
    }

    public boolean getWantReply()
    {
        return wantReply.booleanValue();
    }

    @Override
    public void readFrom(InputStream inputStream) throws IOException
    {
        super.readFrom(inputStream);
        recipientChannel = new Uint32(inputStream);
        // Decoding of the type name is left to RequestType. getInstance treats a null result as a
        // type it cannot map.
        requestType = RequestType.readFrom(inputStream);
        wantReply = new Bool(inputStream);
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException
    {
        super.writeTo(outputStream);
        recipientChannel.writeTo(outputStream);
        requestType.writeTo(outputStream);
        wantReply.writeTo(outputStream);
    }
}
