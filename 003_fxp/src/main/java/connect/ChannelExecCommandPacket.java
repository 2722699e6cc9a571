package connect;

import arch.UTF8String;
import arch.Uint32;

import java.io.IOException;
import java.io.OutputStream;

import util.Formatter;

/**
 * Exec request; the command string follows the base request fields.
 */
public class ChannelExecCommandPacket extends ChannelRequestPacket
{
    UTF8String command;

    public ChannelExecCommandPacket(Uint32 recipientChannel, boolean wantReply, String cmdStr)
    {
        super(recipientChannel, RequestType.EXEC, wantReply);
        command = new UTF8String(cmdStr);
    }

    @Override
    protected void format(Formatter formatter)
    {
        super.format(formatter);
        formatter.addDescriptionAndValue("Command:", command);
    }

    /**
     * getRealSize is not overridden, so the reported size excludes the command.
     */
    @Override
    public void writeTo(OutputStream outputStream) throws IOException
    {
        super.writeTo(outputStream);
        command.writeTo(outputStream);
    }
}
