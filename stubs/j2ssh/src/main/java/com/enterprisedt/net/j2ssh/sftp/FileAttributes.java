// Stand-in for the SSH stack's SFTP file attributes, converted to and from Apache MINA SSHD's.
package com.enterprisedt.net.j2ssh.sftp;

import com.enterprisedt.net.j2ssh.io.UnsignedInteger32;
import org.apache.sshd.sftp.client.SftpClient.Attribute;
import org.apache.sshd.sftp.client.SftpClient.Attributes;

import java.math.BigInteger;
import java.util.concurrent.TimeUnit;

/**
 * Size, owner, group, permissions and times of a remote file; a value not given is null
 * (the size is then 0).
 */
public class FileAttributes {
    private static final int S_IFMT = 0170000, S_IFDIR = 0040000, S_IFLNK = 0120000, S_IFREG = 0100000;

    private BigInteger size = BigInteger.ZERO;
    private UnsignedInteger32 uid, gid, permissions, atime, mtime;

    public FileAttributes() {
    }

    FileAttributes(Attributes a) {
        if (a.getFlags().contains(Attribute.Size))
            size = BigInteger.valueOf(a.getSize());
        if (a.getFlags().contains(Attribute.UidGid)) {
            uid = new UnsignedInteger32(a.getUserId());
            gid = new UnsignedInteger32(a.getGroupId());
        }
        if (a.getFlags().contains(Attribute.Perms))
            permissions = new UnsignedInteger32(a.getPermissions());
        if (a.getFlags().contains(Attribute.AccessTime) && a.getAccessTime() != null)
            atime = new UnsignedInteger32(a.getAccessTime().to(TimeUnit.SECONDS));
        if (a.getFlags().contains(Attribute.ModifyTime) && a.getModifyTime() != null)
            mtime = new UnsignedInteger32(a.getModifyTime().to(TimeUnit.SECONDS));
    }

    /** The values given, for a set-stat (the size is left out so nothing is truncated). */
    Attributes toAttributes() {
        Attributes a = new Attributes();
        if (permissions != null)
            a.perms(permissions.intValue());
        if (uid != null && gid != null)
            a.owner(uid.intValue(), gid.intValue());
        if (atime != null && mtime != null) {
            a.accessTime(atime.longValue(), TimeUnit.SECONDS);
            a.modifyTime(mtime.longValue(), TimeUnit.SECONDS);
        }
        return a;
    }

    public BigInteger getSize() { return size; }
    public UnsignedInteger32 getUID() { return uid; }
    public void setUID(UnsignedInteger32 uid) { this.uid = uid; }
    public UnsignedInteger32 getGID() { return gid; }
    public void setGID(UnsignedInteger32 gid) { this.gid = gid; }
    public UnsignedInteger32 getPermissions() { return permissions; }
    public void setPermissions(UnsignedInteger32 permissions) { this.permissions = permissions; }
    public UnsignedInteger32 getAccessedTime() { return atime; }
    public UnsignedInteger32 getModifiedTime() { return mtime; }

    public void setTimes(UnsignedInteger32 atime, UnsignedInteger32 mtime) {
        this.atime = atime;
        this.mtime = mtime;
    }

    private int type() {
        return permissions == null ? 0 : permissions.intValue() & S_IFMT;
    }

    public boolean isDirectory() { return type() == S_IFDIR; }

    public boolean isLink() { return type() == S_IFLNK; }

    boolean isFile() { return type() == S_IFREG; }

    /** The permissions as "ls -l" shows them, e.g. "drwxr-xr-x"; "" if not given. */
    public String getPermissionsString() {
        if (permissions == null)
            return "";
        int p = permissions.intValue();
        StringBuilder s = new StringBuilder(isDirectory() ? "d" : isLink() ? "l" : "-");
        String rwx = "rwxrwxrwx";
        for (int i = 0; i < 9; i++)
            s.append((p & (0400 >> i)) != 0 ? rwx.charAt(i) : '-');
        return s.toString();
    }
}
