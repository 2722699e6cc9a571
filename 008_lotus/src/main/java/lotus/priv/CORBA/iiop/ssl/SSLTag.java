package lotus.priv.CORBA.iiop.ssl;

/**
 * The values of a profile's SSL component tag: the association options the target supports and requires, and
 * its SSL port.
 */
public class SSLTag
{
    private short targetSupports;
    private short targetRequires;
    private int sslPort;

    public short getTargetSupports() { return targetSupports; }

    public void setTargetSupports(short targetSupports) { this.targetSupports = targetSupports; }

    public short getTargetRequires() { return targetRequires; }

    public void setTargetRequires(short targetRequires) { this.targetRequires = targetRequires; }

    /**
     * The port is held in 0..65535, so a port above 32767 stays positive even when it arrives as a
     * negative short. For example, -32767 becomes 32769.
     */
    public int getSSLPort() { return sslPort; }

    /**
     * The tag carries the port as an unsigned short.
     */
    public void setSSLPort(int sslPort) { this.sslPort = sslPort & 0xFFFF; }
}
