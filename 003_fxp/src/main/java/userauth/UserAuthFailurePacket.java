package userauth;

import arch.Bool;
import arch.NameList;

import java.io.IOException;
import java.io.InputStream;

import trans.PayloadPacket;

import util.Formatter;

/**
 * This class represents an authentication failure packet received from the
 * SSH server.
 */
public class UserAuthFailurePacket
extends PayloadPacket
{
    /** List of "authentication that can continue" keyword strings. */
    private NameList authentications;
    /** Flag to indicate if partial authentications succeeded. */
    private Bool partialSuccess;

    /**
     * Constructs a standard user authentication failure packet.
     */
    public UserAuthFailurePacket(byte[] payload)
    throws IOException
    {
        super(payload);
    }

    /**
     * Adds the contents of this packet to the provided Formatter.
     */
    @Override
    protected void format(Formatter f)
    {
        super.format(f);
        // The list is formatted through its own method instead of addDescriptionAndValue.
        authentications.format(f, "Authentications:");
        f.addDescriptionAndValue("Partial Success:", partialSuccess);
    }

    @Override
    public int getRealSize()
    {
        // Requires readFrom to have run, or the null fields throw.
        return super.getRealSize() + authentications.getRealSize() + partialSuccess.getRealSize();
    }

    /**
     * Utility method, returns the flag indicating if partial success occurred
     * on the authentication request.
     */
    public boolean isPartialSuccess()
    {
        // Throws if called before readFrom has set the flag.
        return partialSuccess.booleanValue();
    }

    @Override
    public void readFrom(InputStream in)
    throws IOException
    {
        super.readFrom(in);
        // The method list comes before the partial success flag on the wire; reading them in
        // another order would misparse the packet.
        authentications = new NameList(in);
        partialSuccess = new Bool(in);
    }
}
