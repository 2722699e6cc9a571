/*
 * Outgoing EXEC channel request that asks the server to run a command string. The command is
 * written after the base request fields and counted in the size.
 */
package connect;

import arch.UTF8String;
import arch.Uint32;

import java.io.IOException;
import java.io.OutputStream;

import util.Formatter;

public class ChannelExecCommandPacket extends ChannelRequestPacket
{
    /**
     * Encoded once from the string given to the constructor.
     */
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

    @Override
    public int getRealSize()
    {
        // Base request size plus the encoded command.
        return super.getRealSize() + command.getRealSize();
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException
    {
        // The base request fields come first so that the command follows the request type and
        // reply flag.
        super.writeTo(outputStream);
        command.writeTo(outputStream);
    }
}
