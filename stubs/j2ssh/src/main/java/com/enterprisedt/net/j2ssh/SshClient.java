// Stand-in for the SSH stack's client: connects, verifies the host key, authenticates and opens channels through Apache MINA SSHD.
package com.enterprisedt.net.j2ssh;

import com.enterprisedt.net.j2ssh.authentication.AuthenticationProtocolState;
import com.enterprisedt.net.j2ssh.authentication.SshAuthenticationClient;
import com.enterprisedt.net.j2ssh.configuration.SshConnectionProperties;
import com.enterprisedt.net.j2ssh.connection.ChannelEventListener;
import com.enterprisedt.net.j2ssh.session.SessionChannelClient;
import com.enterprisedt.net.j2ssh.sftp.SftpSubsystemClient;
import com.enterprisedt.net.j2ssh.transport.HostKeyVerification;
import com.enterprisedt.net.j2ssh.transport.TransportProtocolException;
import com.enterprisedt.net.j2ssh.transport.cipher.SshCipherFactory;
import com.enterprisedt.net.j2ssh.transport.compression.SshCompressionFactory;
import com.enterprisedt.net.j2ssh.transport.hmac.SshHmacFactory;
import com.enterprisedt.net.j2ssh.transport.kex.SshKeyExchangeFactory;
import com.enterprisedt.net.j2ssh.transport.publickey.SshKeyPairFactory;
import com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKey;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.session.ClientSession.ClientSessionEvent;
import org.apache.sshd.core.CoreModuleProperties;

import java.io.IOException;
import java.time.Duration;
import java.util.EnumSet;
import java.util.Set;

/**
 * An SSH connection: connect, authenticate, then open session and SFTP channels.
 */
public class SshClient {
    private org.apache.sshd.client.SshClient client;
    private ClientSession session;
    private int socketTimeout = 0;
    private int maxPacketSize = 32768;

    /**
     * Connects and completes the key exchange; the host key is checked by the given verification.
     * The host is named "host" on port 22, else "[host]:port". Proxy settings are not used.
     */
    public void connect(SshConnectionProperties props, Object proxySettings,
                        final HostKeyVerification verification) throws IOException {
        final String host = props.getHost();
        final String name = props.getPort() == 22 ? host : "[" + host + "]:" + props.getPort();
        client = org.apache.sshd.client.SshClient.setUpDefaultClient();
        client.setCipherFactories(SshCipherFactory.factories());
        client.setCompressionFactories(SshCompressionFactory.factories());
        client.setMacFactories(SshHmacFactory.factories());
        client.setKeyExchangeFactories(SshKeyExchangeFactory.factories());
        client.setSignatureFactories(SshKeyPairFactory.factories());
        CoreModuleProperties.MAX_PACKET_SIZE.set(client, (long) maxPacketSize);
        if (!props.isRekeyEnabled()) {
            // zero limits turn the SSH library's re-keying off
            CoreModuleProperties.REKEY_TIME_LIMIT.set(client, Duration.ZERO);
            CoreModuleProperties.REKEY_BYTES_LIMIT.set(client, 0L);
            CoreModuleProperties.REKEY_PACKETS_LIMIT.set(client, 0L);
        }
        client.setServerKeyVerifier((s, address, key) -> {
            try {
                return verification == null || verification.verifyHost(name, new SshPublicKey(key));
            }
            catch (TransportProtocolException ex) {
                return false;
            }
        });
        client.start();
        try {
            session = client.connect(System.getProperty("user.name"), host, props.getPort())
                    .verify(waitMillis()).getSession();
            Set<ClientSessionEvent> events = session.waitFor(
                    EnumSet.of(ClientSessionEvent.WAIT_AUTH, ClientSessionEvent.CLOSED), waitMillis());
            if (events.contains(ClientSessionEvent.CLOSED))
                throw new TransportProtocolException("Connection to " + name
                        + " closed during key exchange (host key rejected?)");
        }
        catch (IOException ex) {
            close();
            throw ex;
        }
    }

    /** Authenticates with the given method; returns an AuthenticationProtocolState. */
    public int authenticate(SshAuthenticationClient auth) throws IOException {
        session.setUsername(auth.getUsername());
        auth.prepare(session);
        // Only COMPLETE or FAILED comes back from this stub, never PARTIAL, whereas j2ssh returns
        // PARTIAL when the server accepts a method but still asks for another.
        try {
            session.auth().verify(waitMillis());
            return AuthenticationProtocolState.COMPLETE;
        }
        catch (IOException ex) {
            if (!session.isOpen())
                throw ex;
            return AuthenticationProtocolState.FAILED;
        }
    }

    public boolean isConnected() {
        return session != null && session.isOpen();
    }

    public String getServerId() {
        return session.getServerVersion();
    }

    /** "\r\n" for a server whose version names Windows, else "\n". */
    public String getRemoteEOLString() {
        String id = session != null ? session.getServerVersion() : null;
        return id != null && id.toLowerCase().contains("windows") ? "\r\n" : "\n";
    }

    public int getTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int timeout) {
        this.socketTimeout = timeout;
    }

    public void setMaxPacketSize(int maxPacketSize) {
        this.maxPacketSize = maxPacketSize;
    }

    public void sendIgnore() throws IOException {
        session.sendIgnoreMessage(new byte[0]);
    }

    public SessionChannelClient openSessionChannel() throws IOException {
        return new SessionChannelClient(session, waitMillis());
    }

    /** Opens the "sftp" subsystem; a server-side sftp-server path is not supported. */
    public SftpSubsystemClient openSftpChannel(String subsystem, int blocksize,
                                               ChannelEventListener listener) throws IOException {
        if (subsystem != null)
            throw new SshException("SFTP subsystem path not supported: " + subsystem);
        SftpSubsystemClient sftp = new SftpSubsystemClient(session);
        if (listener != null)
            sftp.addEventListener(listener);
        return sftp;
    }

    /** The FTP library's SftpClient over this connection (its constructor is package-private). */
    @SuppressWarnings("unchecked")
    public <T> T openSftpClient(String subsystem, int disableFlags) throws IOException {
        return (T) LibraryTypes.construct("com.enterprisedt.net.j2ssh.SftpClient",
                new Class[] {SshClient.class, String.class, int.class, int.class, ChannelEventListener.class},
                this, subsystem, Integer.valueOf(maxPacketSize), Integer.valueOf(disableFlags), null);
    }

    ClientSession getSession() {
        return session;
    }

    long waitMillis() {
        return socketTimeout > 0 ? socketTimeout : Long.MAX_VALUE / 2;
    }

    public void disconnect() {
        if (session != null)
            session.close(false).awaitUninterruptibly(waitMillis());
        close();
    }

    public void close() {
        if (session != null)
            session.close(true);
        if (client != null)
            client.stop();
        session = null;
        client = null;
    }
}
