package userauth;

import arch.UTF8String;

import java.io.IOException;
import java.io.InputStream;

import trans.PayloadPacket;

import util.Formatter;

/**
 * This class represents a packet sent from the SSH server asking the user
 * to change the password.
 */
public class UserAuthPasswordChangeNeededPacket
extends PayloadPacket
{
    /** Text prompt explaining the password change request. */
    private UTF8String prompt;

    /** Language tag to use with prompt. */
    private UTF8String language;

    /**
     * Constructs a standard user authentication password change needed packet.
     */
    public UserAuthPasswordChangeNeededPacket(byte[] payload)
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
        f.addDescriptionAndValue("Prompt:", prompt);
        f.addDescriptionAndValue("Language:", language);
    }

    @Override
    public int getRealSize()
    {
        // Depends on readFrom having set both strings; otherwise the fields are null.
        return super.getRealSize() + prompt.getRealSize() + language.getRealSize();
    }

    @Override
    public void readFrom(InputStream in)
    throws IOException
    {
        super.readFrom(in);
        // The prompt is read before the language tag; that order is fixed by the packet layout.
        prompt = new UTF8String(in);
        language = new UTF8String(in);
    }
}
