// Stand-in for the SSH stack's session channel: runs one command through Apache MINA SSHD's exec channel.
package com.enterprisedt.net.j2ssh.session;

import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.channel.Channel;
import org.apache.sshd.common.channel.ChannelListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * A session channel: its output and error streams can be read from before the command runs,
 * and end when the channel closes.
 */
public class SessionChannelClient {
    private final ClientSession session;
    private final long timeout;
    private final PipedInputStream in = new PipedInputStream(32768);
    private final PipedInputStream err = new PipedInputStream(32768);
    private final PipedOutputStream out;
    private final PipedOutputStream errOut;
    private ChannelExec channel;

    public SessionChannelClient(ClientSession session, long timeout) throws IOException {
        this.session = session;
        this.timeout = timeout;
        this.out = new PipedOutputStream(in);
        this.errOut = new PipedOutputStream(err);
    }

    public InputStream getInputStream() { return in; }

    public InputStream getStderrInputStream() { return err; }

    /** Starts the command; false if the server would not open the channel. */
    public boolean executeCommand(String command) throws IOException {
        channel = session.createExecChannel(command);
        channel.setOut(out);
        channel.setErr(errOut);
        channel.addChannelListener(new ChannelListener() {
            public void channelClosed(Channel c, Throwable reason) {
                try {
                    out.close();
                    errOut.close();
                }
                catch (IOException ex) {
                    // nothing more to tell the reader
                }
            }
        });
        try {
            channel.open().verify(timeout);
            return true;
        }
        catch (IOException ex) {
            channel.close(true);
            return false;
        }
    }

    public void close() throws IOException {
        if (channel != null)
            channel.close(false);
        out.close();
        errOut.close();
    }
}
