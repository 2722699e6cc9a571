package lotus.priv.CORBA.iiop;

import java.util.Map;

/**
 * The IIOP profile of an object reference: host, port and tagged components (tag to encoded value).
 */
public class Profile
{
    private final String host;
    private final int port;
    private final Map<Integer, byte[]> components;

    public Profile(String host, int port, Map<Integer, byte[]> components)
    {
        this.host = host;
        this.port = port;
        // The map is kept as given, not copied; later changes show in lookups and writes.
        this.components = components;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    /**
     * The value of the component with this tag; null when the profile has none.
     */
    public byte[] getTaggedComponent(int tag)
    {
        return components.get(tag);
    }

    public void write(IIOPOutputStream out)
    {
        out.write_string(host);
        // The port goes out as a CDR short: ports above 32767 turn negative but keep their 16
        // bits, e.g. 40000 becomes -25536.
        out.write_short((short) port);
        out.write_long(components.size());
        // Components are written in the map's iteration order.
        for (Map.Entry<Integer, byte[]> c : components.entrySet())
        {
            out.write_long(c.getKey());
            out.write_long(c.getValue().length);
            out.write_octets(c.getValue());
        }
    }
}
