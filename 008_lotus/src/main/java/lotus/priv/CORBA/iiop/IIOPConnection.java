package lotus.priv.CORBA.iiop;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A connection over a socket (plain or SSL).
 */
public class IIOPConnection extends Connection
{
    protected String host;
    protected int port;
    protected Socket socket;
    protected InputStream inputStream;
    protected OutputStream outputStream;
    protected boolean isClient;
    protected ConnectionData connectionData;

    /**
     * The streams are taken as given rather than taken from socket, so they can differ from the
     * socket's own.
     */
    public IIOPConnection(ORB orb, String host, int port, Socket socket, InputStream input, OutputStream output,
                          boolean isClient, ConnectionTable table)
    {
        this.orb = orb;
        this.host = host;
        this.port = port;
        this.socket = socket;
        this.inputStream = input;
        this.outputStream = output;
        this.isClient = isClient;
        this.connectionTable = table;
    }

    public InputStream getInputStream()
    {
        return inputStream;
    }

    public void setConnectionData(ConnectionData data)
    {
        // connectionData stays null until this is called.
        connectionData = data;
    }
}
