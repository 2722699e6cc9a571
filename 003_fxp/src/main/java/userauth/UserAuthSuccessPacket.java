package userauth;

import java.io.IOException;

import trans.PayloadPacket;

/**
 * This class represents an authentication success packet received from the
 * SSH server.
 */
public class UserAuthSuccessPacket
extends PayloadPacket
{
    /**
     * Constructs a standard user authentication success packet.
     */
    public UserAuthSuccessPacket(byte[] payload)
    throws IOException
    {
        super(payload);
    }
}
