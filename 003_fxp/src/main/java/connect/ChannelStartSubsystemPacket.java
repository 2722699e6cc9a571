package connect;

import arch.UTF8String;
import arch.Uint32;

import java.io.IOException;
import java.io.OutputStream;

import util.Formatter;

/**
 * Outgoing SUBSYSTEM channel request that names a subsystem for the server to start on the
 * channel. The name is appended after the base request fields in writeTo and counted in
 * getRealSize.
 */
public class ChannelStartSubsystemPacket extends ChannelRequestPacket
{
    UTF8String subsystemName;

    public ChannelStartSubsystemPacket(Uint32 recipientChannel, boolean wantReply, String name)
    {
        super(recipientChannel, RequestType.SUBSYSTEM, wantReply);
        // Encoded once from the given name, so the size and the written bytes stay consistent.
        subsystemName = new UTF8String(name);
    }

    @Override
    protected void format(Formatter formatter)
    {
        super.format(formatter);
        formatter.addDescriptionAndValue("Subsystem:", subsystemName);
    }

    @Override
    public int getRealSize()
    {
        return super.getRealSize() + subsystemName.getRealSize();
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException
    {
        // The base fields must be written first so that the name follows the reply flag.
        super.writeTo(outputStream);
        subsystemName.writeTo(outputStream);
    }
}
