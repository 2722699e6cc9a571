// Stand-in for the SSH stack's SFTP channel: each request is handed to Apache MINA SSHD's SFTP client.
package com.enterprisedt.net.j2ssh.sftp;

import com.enterprisedt.net.j2ssh.LibraryTypes;
import com.enterprisedt.net.j2ssh.connection.ChannelEventListener;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClient.CloseableHandle;
import org.apache.sshd.sftp.client.SftpClient.DirEntry;
import org.apache.sshd.sftp.client.SftpClient.OpenMode;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.common.SftpException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An open SFTP channel. A status the server answers with (such as 2, no such file) reaches the
 * caller as the FTP library's FTPException with that status as its reply code.
 */
public class SftpSubsystemClient {
    private final SftpClient sftp;
    private final Map<String, CloseableHandle> handles = new ConcurrentHashMap<>();
    private final List<ChannelEventListener> listeners = new ArrayList<>();

    public SftpSubsystemClient(ClientSession session) throws IOException {
        this.sftp = SftpClientFactory.instance().createSftpClient(session);
    }

    private interface Request<T> {
        T run() throws IOException;
    }

    private static <T> T call(Request<T> r) throws IOException {
        try {
            return r.run();
        }
        catch (SftpException ex) {
            throw LibraryTypes.ftpException(ex.getMessage(), ex.getStatus());
        }
    }

    private byte[] register(CloseableHandle h) {
        handles.put(Base64.getEncoder().encodeToString(h.getIdentifier()), h);
        return h.getIdentifier();
    }

    private CloseableHandle handle(byte[] id) throws IOException {
        CloseableHandle h = id == null ? null : handles.get(Base64.getEncoder().encodeToString(id));
        if (h == null)
            throw new IOException("Handle is not open");
        return h;
    }

    public void addEventListener(ChannelEventListener listener) {
        // Listeners are only stored in this stub and never told of anything, unlike j2ssh, whose
        // channel tells them of opening, closing and data sent or received.
        listeners.add(listener);
    }

    public void setControlEncoding(String encoding) {
        sftp.setNameDecodingCharset(Charset.forName(encoding));
    }

    /** Has no effect here: the SSH library's own response timeouts apply. */
    public void setServerResponseTimeout(long timeout) {
    }

    public String getDefaultDirectory() throws IOException {
        return call(() -> sftp.canonicalPath("."));
    }

    public String getAbsolutePath(String path) throws IOException {
        return call(() -> sftp.canonicalPath(path));
    }

    public FileAttributes getAttributes(String path) throws IOException {
        return call(() -> new FileAttributes(sftp.stat(path)));
    }

    public void setAttributes(String path, FileAttributes attrs) throws IOException {
        call(() -> { sftp.setStat(path, attrs.toAttributes()); return null; });
    }

    public void changePermissions(String path, int permissions) throws IOException {
        call(() -> { sftp.setStat(path, new SftpClient.Attributes().perms(permissions)); return null; });
    }

    public void makeDirectory(String path) throws IOException {
        call(() -> { sftp.mkdir(path); return null; });
    }

    public void removeDirectory(String path) throws IOException {
        call(() -> { sftp.rmdir(path); return null; });
    }

    public void removeFile(String path) throws IOException {
        call(() -> { sftp.remove(path); return null; });
    }

    public void renameFile(String oldPath, String newPath) throws IOException {
        call(() -> { sftp.rename(oldPath, newPath); return null; });
    }

    public void createSymbolicLink(String link, String target) throws IOException {
        call(() -> { sftp.symLink(link, target); return null; });
    }

    public String getSymbolicLinkTarget(String link) throws IOException {
        return call(() -> sftp.readLink(link));
    }

    public SftpFile openDirectory(String path) throws IOException {
        SftpFile dir = new SftpFile(getAbsolutePath(path), null, this);
        return openDirectory(dir);
    }

    public SftpFile openDirectory(SftpFile dir) throws IOException {
        dir.handle = register(call(() -> sftp.openDir(dir.getAbsolutePath())));
        dir.setAttributes(getAttributes(dir.getAbsolutePath()));
        return dir;
    }

    /** Adds the next entries of an open directory; -1 when there are no more. */
    public int listChildren(SftpFile dir, Vector children) throws IOException {
        CloseableHandle h = handle(dir.getHandle());
        List<DirEntry> entries = call(() -> sftp.readDir(h));
        if (entries == null)
            return -1;
        String parent = dir.getAbsolutePath().endsWith("/") ? dir.getAbsolutePath() : dir.getAbsolutePath() + "/";
        for (DirEntry e : entries) {
            SftpFile f = new SftpFile(parent + e.getFilename(), new FileAttributes(e.getAttributes()), this);
            f.longname = e.getLongFilename();
            children.add(f);
        }
        return entries.size();
    }

    public SftpFile openFile(String path, int flags) throws IOException {
        return openFile(path, flags, null);
    }

    /** Opens a file with the protocol's open flags; given permissions are set on it. */
    public SftpFile openFile(String path, int flags, FileAttributes attrs) throws IOException {
        EnumSet<OpenMode> modes = EnumSet.noneOf(OpenMode.class);
        // the protocol's flag bits 1, 2, 4, 8, 16, 32 in this order
        OpenMode[] byBit = {OpenMode.Read, OpenMode.Write, OpenMode.Append, OpenMode.Create,
                OpenMode.Truncate, OpenMode.Exclusive};
        for (int i = 0; i < byBit.length; i++)
            if ((flags & (1 << i)) != 0)
                modes.add(byBit[i]);
        CloseableHandle h = call(() -> sftp.open(path, modes));
        SftpFile file = new SftpFile(path, null, this);
        file.handle = register(h);
        // This stub applies only the permissions of attrs, by a separate set-stat after the open,
        // and ignores owner and times, whereas j2ssh sends all given attributes with the open
        // request itself.
        if (attrs != null && attrs.getPermissions() != null)
            call(() -> { sftp.setStat(h, new SftpClient.Attributes().perms(attrs.getPermissions().intValue())); return null; });
        file.setAttributes(call(() -> new FileAttributes(sftp.stat(h))));
        return file;
    }

    int read(byte[] handle, long offset, byte[] buf, int off, int len) throws IOException {
        CloseableHandle h = handle(handle);
        return call(() -> sftp.read(h, offset, buf, off, len));
    }

    void write(byte[] handle, long offset, byte[] buf, int off, int len) throws IOException {
        CloseableHandle h = handle(handle);
        call(() -> { sftp.write(h, offset, buf, off, len); return null; });
    }

    public void closeHandle(byte[] id) throws IOException {
        CloseableHandle h = handles.remove(Base64.getEncoder().encodeToString(id));
        if (h != null)
            call(() -> { h.close(); return null; });
    }

    public boolean isOpen() {
        return sftp.isOpen();
    }

    public boolean isClosed() {
        return !sftp.isOpen();
    }

    public void close() throws IOException {
        sftp.close();
    }
}
