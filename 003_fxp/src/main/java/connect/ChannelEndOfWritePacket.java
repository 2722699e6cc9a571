/*
 * Received channel request of the END_OF_WRITE type, with no fields beyond the base request.
 */
package connect;

import java.io.IOException;

public class ChannelEndOfWritePacket extends ChannelRequestPacket
{
    public ChannelEndOfWritePacket(byte[] packet) throws IOException
    {
        super(packet);
    }
}
