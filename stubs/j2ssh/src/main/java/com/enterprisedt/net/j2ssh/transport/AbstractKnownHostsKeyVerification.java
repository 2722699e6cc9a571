// Stand-in for the SSH stack's known_hosts check (OpenSSH file format).
package com.enterprisedt.net.j2ssh.transport;

import com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKey;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

/**
 * Checks host keys against known_hosts lines ("host[,host...] algorithm base64-key"). A host
 * with a matching key passes; a host known with another key of that algorithm fails after
 * onHostKeyMismatch; otherwise onUnknownAlgorithm or onUnknownHost decide.
 */
public abstract class AbstractKnownHostsKeyVerification implements HostKeyVerification {

    /** A known_hosts line that is kept as it is (comments, hashed or marked hosts). */
    public static class KnownHostsEntry {
        final String line;

        KnownHostsEntry(String line) {
            this.line = line;
        }

        String toLine() {
            return line;
        }
    }

    /** A host (or comma-separated hosts) and one of its keys. */
    public static class HostEntry extends KnownHostsEntry {
        private final String hostName;
        private final SshPublicKey key;
        private final boolean saved;

        HostEntry(String hostName, SshPublicKey key, boolean saved) {
            super(null);
            this.hostName = hostName;
            this.key = key;
            this.saved = saved;
        }

        public String getHostName() { return hostName; }

        public SshPublicKey getPublicKey() { return key; }

        String toLine() {
            return hostName + " " + key.getAlgorithmName() + " "
                    + Base64.getEncoder().encodeToString(key.getEncoded());
        }

        boolean matches(String host) {
            for (String h : hostName.split(","))
                if (h.trim().equalsIgnoreCase(host))
                    return true;
            return false;
        }
    }

    private final List entries = new ArrayList();
    private String knownhosts;
    private boolean portsInKnownHosts = false;

    public abstract void onHostKeyMismatch(String host, SshPublicKey allowed, SshPublicKey actual)
            throws TransportProtocolException;

    public abstract boolean onUnknownHost(String host, SshPublicKey key) throws TransportProtocolException;

    public abstract boolean onUnknownAlgorithm(String host, SshPublicKey key) throws TransportProtocolException;

    public boolean isPortsInKnownHosts() { return portsInKnownHosts; }

    /** If false (the default), "[name]:port" is looked up as "name". */
    public void setPortsInKnownHosts(boolean ports) { this.portsInKnownHosts = ports; }

    public String getKnownhosts() { return knownhosts; }

    public List getKnownHostEntries() { return entries; }

    public void parse(String file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            parse(in);
        }
        knownhosts = file;
    }

    public void parse(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            String[] f = line.trim().split("\\s+");
            SshPublicKey key = null;
            if (f.length >= 3 && !f[0].startsWith("#") && !f[0].startsWith("|") && !f[0].startsWith("@")) {
                try {
                    key = SshPublicKey.fromEncoded(Base64.getDecoder().decode(f[2]));
                }
                catch (IOException | IllegalArgumentException ex) {
                    // not a key we can read: kept as a plain line
                }
            }
            entries.add(key != null ? new HostEntry(f[0], key, true) : new KnownHostsEntry(line));
        }
    }

    /** Adds a host key; one not always allowed holds for this run only and is not saved. */
    public void allowHost(String host, SshPublicKey key, boolean always) {
        entries.add(new HostEntry(host, key, always));
    }

    public void removeAllowedHost(String host) {
        for (Iterator i = entries.iterator(); i.hasNext(); ) {
            Object e = i.next();
            if (e instanceof HostEntry && ((HostEntry) e).matches(host))
                i.remove();
        }
    }

    public void removeAllAllowedHosts() {
        entries.removeIf(e -> e instanceof HostEntry);
    }

    public void saveHostFile() throws IOException {
        saveHostFile(knownhosts);
    }

    public void saveHostFile(String file) throws IOException {
        try (PrintWriter w = new PrintWriter(new FileWriter(file, StandardCharsets.UTF_8))) {
            for (Object o : entries)
                if (!(o instanceof HostEntry) || ((HostEntry) o).saved)
                    w.println(((KnownHostsEntry) o).toLine());
        }
    }

    public boolean verifyHost(String host, SshPublicKey key) throws TransportProtocolException {
        String name = host;
        if (!portsInKnownHosts && host.startsWith("[") && host.indexOf("]:") > 0)
            name = host.substring(1, host.indexOf("]:"));
        boolean known = false;
        SshPublicKey other = null;
        for (Object o : entries) {
            if (!(o instanceof HostEntry) || !((HostEntry) o).matches(name))
                continue;
            known = true;
            SshPublicKey allowed = ((HostEntry) o).getPublicKey();
            if (allowed.getAlgorithmName().equals(key.getAlgorithmName())) {
                if (allowed.equals(key))
                    return true;
                other = allowed;
            }
        }
        if (other != null) {
            onHostKeyMismatch(host, other, key);
            return false;
        }
        return known ? onUnknownAlgorithm(host, key) : onUnknownHost(host, key);
    }
}
