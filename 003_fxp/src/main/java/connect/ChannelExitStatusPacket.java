/*
 * Received EXIT_STATUS channel request that carries the remote command's exit status.
 * ChannelRequestPacket.getInstance picks this class when it sees that request type. The class only
 * parses, and exitStatus stays null until readFrom runs.
 */
package connect;

import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;

import util.Formatter;

public class ChannelExitStatusPacket extends ChannelRequestPacket
{
    private Uint32 exitStatus;

    public ChannelExitStatusPacket(byte[] packet) throws IOException
    {
        super(packet);
    }

    @Override
    protected void format(Formatter formatter)
    {
        super.format(formatter);
        formatter.addDescriptionAndValue("Exit Status:", exitStatus);
    }

    public Uint32 getExitStatus()
    {
        return exitStatus;
    }

    @Override
    public int getRealSize()
    {
        return super.getRealSize() + exitStatus.getRealSize();
    }

    @Override
    public void readFrom(InputStream inputStream) throws IOException
    {
        super.readFrom(inputStream);
        // The status is the one field after the base request fields.
        exitStatus = new Uint32(inputStream);
    }
}
