package userauth;

import arch.BinaryString;
import arch.MsgID;
import arch.UTF8String;

import java.io.IOException;
import java.io.InputStream;

import trans.PayloadPacket;

import util.Formatter;

/**
 * This class represents an "OK to send public key" packet received from the
 * SSH server.
 */
public class UserAuthPublicKeyOKPacket
extends PayloadPacket
{
    /** Public key algorithm name, such as "ssh-rsa" or "ssh-dss". */
    private UTF8String algorithm;

    /** Public key blob. */
    private BinaryString pubkey;

    /**
     * Constructs a user authentication public key OK packet.
     */
    public UserAuthPublicKeyOKPacket(byte[] payload)
    throws IOException
    {
        super(payload);
        // The message ID is set explicitly after the base constructor runs.
        setMessageID(MsgID.USERAUTH_PK_OK);
    }

    /**
     * Adds the contents of this packet to the provided Formatter.
     */
    @Override
    protected void format(Formatter f)
    {
        super.format(f);
        f.addDescriptionAndValue("Algorithm:", algorithm);
        // The key blob is shown as data, up to 128 bytes in the formatter.
        f.addDescriptionAndData("Public Key:", pubkey.getByteArray(), 128);
    }

    @Override
    public int getRealSize()
    {
        // Needs readFrom first, since algorithm and pubkey are set only there.
        return super.getRealSize() + algorithm.getRealSize() + pubkey.getRealSize();
    }

    @Override
    public void readFrom(InputStream in)
    throws IOException
    {
        super.readFrom(in);
        algorithm = new UTF8String(in);
        pubkey = new BinaryString(in);
    }
}
