/*
 * Runs a loopback HTTP server whose /tunnel handler records each request's query and Content-Type.
 * It then gives the body to a server-side HTTPConnection that reads one message, has the ORB
 * process it and writes the reply back. The client HTTPConnection finds the tunnel URL in a
 * profile component. The ORB's dispatch and locate always throw OBJECT_NOT_EXIST, so locate
 * requests come back as unknown objects and requests come back as system exceptions.
 */
package lotus.priv.CORBA.iiop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import lotus.priv.CORBA.portable.OperationDescriptor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;

import com.sun.net.httpserver.HttpServer;

/**
 * A client HTTPConnection tunnels GIOP to an HTTP server on 127.0.0.1, where a server-side HTTPConnection
 * processes it with the ORB.
 */
class HTTPConnectionTest {

    /**
     * The profile component tag under which the client looks up the tunnel URL, stored as US-ASCII
     * bytes.
     */
    private static final int TAG_TUNNEL_URL = 0x49424D03;

    private final ORB orb = new ORB(null, null);
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private Profile profile;

    @BeforeEach
    void startTunnel() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress reads back when the URL is
        // built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tunnel", exchange -> {
            seen.add(exchange.getRequestURI().getQuery() + " " + exchange.getRequestHeaders().getFirst("Content-Type"));
            // A length of 0 makes the response body chunked, so the reply can be of any size; the
            // headers must go out before the reply is written to the response body.
            exchange.sendResponseHeaders(200, 0);
            try {
                HTTPConnection conn = new HTTPConnection(orb, "127.0.0.1", 0, exchange.getRequestBody(),
                        exchange.getResponseBody());
                IIOPOutputStream out = new IIOPOutputStream(orb);
                conn.processInput(conn.createServerInputStream(), out);
                conn.sendReply(out);
            } catch (Exception e) {
                // Server-side failures are added to seen, so any of them makes the final list
                // comparison fail instead of being lost in the handler thread.
                seen.add(e.toString());
            }
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tunnel";
        profile = new Profile("127.0.0.1", 2809, Map.of(TAG_TUNNEL_URL, url.getBytes(StandardCharsets.US_ASCII)));
    }

    @AfterEach
    void stopTunnel() {
        server.stop(0);
    }

    /**
     * Writes the message's header and attaches the message to the stream; the client-side tests
     * make this stream with a null ORB.
     */
    private static IIOPOutputStream request(Message m) {
        IIOPOutputStream out = new IIOPOutputStream(null);
        m.write(out);
        out.setMessage(m);
        return out;
    }

    @Test
    void sendsThroughTheTunnelAndReadsTheReply() throws Exception {
        HTTPConnection conn = new HTTPConnection(orb, "127.0.0.1", 2809, orb.getConnectionTable(), profile);

        // A two-way invoke returns the reply stream placed after the header, so the first
        // read_long is the locate status.
        IIOPInputStream in = conn.invoke(request(new LocateRequestMessage(7)), new OperationDescriptor(false));
        assertEquals(Message.MSG_LocateReply, in.getMessage().getType());
        assertEquals(7, in.getMessage().getRequestId());
        assertEquals(LocateReplyMessage.UNKNOWN_OBJECT, in.read_long());

        in = conn.send(request(new RequestMessage(8, true)), false);
        assertEquals(Message.MSG_Reply, in.getMessage().getType());
        assertEquals(8, in.getMessage().getRequestId());
        assertEquals(ReplyMessage.SYSTEM_EXCEPTION, in.read_long());

        // A one-way invoke returns null instead of a reply stream, and its query carries
        // oneway=true.
        assertNull(conn.invoke(request(new RequestMessage(9, false)), new OperationDescriptor(true)));
        assertEquals(List.of("httprequest=true&host=127.0.0.1&port=2809&oneway=false jbroker/binary",
                "httprequest=true&host=127.0.0.1&port=2809&oneway=false jbroker/binary",
                "httprequest=true&host=127.0.0.1&port=2809&oneway=true jbroker/binary"), seen);
    }

    @Test
    void aMissingTunnelComponentIsACommFailure() {
        // A profile without the tunnel tag gives no URL; the connection turns the resulting
        // NullPointerException into COMM_FAILURE with minor code 3 and COMPLETED_NO.
        HTTPConnection conn = new HTTPConnection(orb, "127.0.0.1", 2809, null, new Profile("127.0.0.1", 2809, Map.of()));
        COMM_FAILURE e = assertThrows(COMM_FAILURE.class, () -> conn.send(request(new LocateRequestMessage(1)), false));
        assertEquals(3, e.minor);
        assertSame(CompletionStatus.COMPLETED_NO, e.completed);
        assertTrue(e.getCause() instanceof NullPointerException);
    }
}
