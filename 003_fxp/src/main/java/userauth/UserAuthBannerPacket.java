package userauth;

import arch.UTF8String;

import java.io.IOException;
import java.io.InputStream;

import trans.PayloadPacket;

import util.Formatter;

/**
 * This class represents an authentication banner packet received from the
 * SSH server.
 */
public class UserAuthBannerPacket
extends PayloadPacket
{
    /** Banner text. */
    private UTF8String banner;

    /** Language tag to use with banner text. */
    private UTF8String language;

    /**
     * Constructs a standard user authentication banner packet.
     */
    public UserAuthBannerPacket(byte[] payload)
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
        // Banner and language appear in the same order readFrom reads them.
        f.addDescriptionAndValue("Banner:", banner);
        f.addDescriptionAndValue("Language:", language);
    }

    public UTF8String getBanner()
    {
        return banner;
    }

    @Override
    public int getRealSize()
    {
        // Only valid after readFrom has filled both strings; before that the fields are null.
        return super.getRealSize() + banner.getRealSize() + language.getRealSize();
    }

    @Override
    public void readFrom(InputStream in)
    throws IOException
    {
        super.readFrom(in);
        // The banner text is read before its language tag; this order is the wire format.
        banner = new UTF8String(in);
        language = new UTF8String(in);
    }
}
