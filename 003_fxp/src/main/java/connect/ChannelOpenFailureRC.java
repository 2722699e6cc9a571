/*
 * Reason codes for a refused channel open, each tied to its numeric wire value. Received values
 * are mapped back to constants by comparing numbers, and the SSHData methods write and size a
 * constant as its Uint32.
 */
package connect;

import arch.SSHData;
import arch.Uint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public enum ChannelOpenFailureRC implements SSHData
{
    ADMINISTRATIVELY_PROHIBITED(1), // 1
    CONNECT_FAILED(2), // 2
    UNKNOWN_CHANNEL_TYPE(3), // 3
    RESOURCE_SHORTAGE(4); // 4

    /**
     * Linear search over the constants by numeric value. No match, for example 7, yields
     * ADMINISTRATIVELY_PROHIBITED, the starting result.
     */
    public static ChannelOpenFailureRC fromUint32(Uint32 value)
    {
        ChannelOpenFailureRC result = ADMINISTRATIVELY_PROHIBITED;

        for (ChannelOpenFailureRC channelRC : values())
        {
            if (channelRC.toUint32().longValue() == value.longValue())
            {
                result = channelRC;
                break;
            }
        }

        return result;
    }

    public static ChannelOpenFailureRC readFrom(InputStream inputStream) throws IOException
    {
        return ChannelOpenFailureRC.fromUint32(new Uint32(inputStream));
    }

    /**
     * Static form of toUint32(), returning the same Uint32 that the constant holds.
     */
    public static Uint32 toUint32(ChannelOpenFailureRC openFailureRC)
    {
        return openFailureRC.value;
    }

    private final Uint32 value;

    /**
     * Each constant builds its Uint32 once, at class initialisation.
     */
    ChannelOpenFailureRC(int i)
    {
        value = new Uint32(i);
    }

    public int getRealSize()
    {
        return value.getRealSize();
    }

    public Uint32 toUint32()
    {
        return value;
    }

    public void writeTo(OutputStream outputStream) throws IOException
    {
        value.writeTo(outputStream);
    }
}
