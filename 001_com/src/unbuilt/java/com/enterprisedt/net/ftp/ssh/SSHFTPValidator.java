package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.j2ssh.transport.AbstractKnownHostsKeyVerification;
import com.enterprisedt.net.j2ssh.transport.HostKeyVerification;
import com.enterprisedt.net.j2ssh.transport.InvalidHostFileException;
import com.enterprisedt.net.j2ssh.transport.TransportProtocolException;
import com.enterprisedt.net.j2ssh.transport.publickey.InvalidSshKeyException;
import com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKey;
import com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKeyFile;
import com.enterprisedt.util.debug.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Server validation handler. Handles server validation during SSH connection
 */
public class SSHFTPValidator {

    private static Logger logger = Logger.getLogger("SSHFTPValidator");

    /**
     * Key verifier
     */
    private AbstractKnownHostsKeyVerification knownHostsVerification = null;

    /**
     * state flag for host verification
     */
    private boolean hostValidationEnabled = true;

    /**
     * last seen host public key
     */
    private SSHFTPPublicKey hostPublicKey = null;

    /**
     * Constructor
     */
    public SSHFTPValidator() {
        // The verifier is built once here and every known-hosts method below delegates to it, so
        // it is never null after construction.
        knownHostsVerification = createKnownHostsVerification();
    }

    /**
     * isIsPortsInKnownHosts().
     *
     * @return true if ports are  in known hosts
     */
    public boolean isPortsInKnownHosts() {
        return knownHostsVerification.isPortsInKnownHosts();
    }

    /**
     * setPortsInKnownHosts.
     *
     * @param portsInKnownHosts true if ports are  in known hosts
     */
    public void setPortsInKnownHosts(boolean portsInKnownHosts) {
        knownHostsVerification.setPortsInKnownHosts(portsInKnownHosts);
    }


    /**
     * Load a known the known hosts file.
     *
     * @param file The known host filename.
     * @throws IOException      if an IO error occurs reading the file
     * @throws FileNotFoundException file not found reading the file
     */
    public void loadKnownHosts(String file)
            throws FileNotFoundException, IOException {
        logger.debug("Loading known hosts file " + file);
        //parse the file
        knownHostsVerification.parse(file);
    }

    /**
     * Load a known the known hosts file from a stream.
     *
     * @param fis The known host input stream
     * @throws IOException IO error on stream
     */
    public void loadKnownHosts(InputStream fis)
            throws IOException {
        logger.debug("Loading known hosts from stream");
        //parse the file
        knownHostsVerification.parse(fis);
    }

    /**
     * Save the known hosts file.
     *
     * @throws IOException IO error on stream
     */
    public void saveKnownHosts()
            throws IOException {
        logger.debug("Saving to known hosts file " + knownHostsVerification.getKnownhosts());
        //save
        knownHostsVerification.saveHostFile();
    }

    /**
     * Save the known hosts file in a diffrent file.
     *
     * @param file The known host input stream
     * @throws IOException IO error on stream
     */
    public void saveKnownHosts(String file)
            throws IOException {
        logger.debug("Saving to known hosts file " + file);
        //save
        knownHostsVerification.saveHostFile(file);

    }

    /**
     * Add a new known host from a file
     *
     * @param host The host name
     * @param file The datafile
     * @throws FileNotFoundException could not open the public key file
     * @throws InvalidSshKeyException  invalid key
     * @throws IOException        IO error on stream
     */
    public void addKnownHost(String host, String file)
            throws IOException, InvalidSshKeyException {
        logger.debug("Adding known host '" + host + "'");
        SshPublicKeyFile pubKeyFile = SshPublicKeyFile.parse(new File(file));
        // The final argument is false here but true for keys read from a stream.
        knownHostsVerification.allowHost(host, pubKeyFile.toPublicKey(), false);
    }

    /**
     * Add a new known host from a key.
     *
     * @param host The host name
     * @param key  The data structure
     * @throws InvalidSshKeyException  invalid key
     * @throws InvalidHostFileException if data file is invalid
     */
    public void addKnownHost(String host, SSHFTPPublicKey key)
            throws InvalidHostFileException, InvalidSshKeyException  {
        logger.debug("Adding known host '" + host + "'");
        knownHostsVerification.allowHost(host, key.a(), false);
    }


    /**
     * Add a new known host from a key.
     *
     * @param host The host name
     * @param is   The data stream
     * @throws InvalidSshKeyException  invalid key
     * @throws IOException         IO error on stream
     */
    public void addKnownHost(String host, InputStream is)
            throws IOException, InvalidSshKeyException {
        //load the public key
        SshPublicKeyFile pubKeyFile = SshPublicKeyFile.parse(is);
        // Unlike the file and key overloads, this passes true as the last argument and logs
        // nothing.
        knownHostsVerification.allowHost(host, pubKeyFile.toPublicKey(), true);
    }

    /**
     * Remove a known host from the verification object.
     *
     * @param host The host name
     */
    public void removeKnownHost(String host) {
        knownHostsVerification.removeAllowedHost(host);
    }

    /**
     * Remove all known hosts from the verification object.
     */
    public void removeAllKnownHosts() {
        knownHostsVerification.removeAllAllowedHosts();
    }

    /**
     * Allow a single validation attempt. Override this to implement your own
     * verification.
     *
     * @param host The server host name
     * @param sig  The server public key fingerprint
     * @return True if the host is allowed, otherwise false
     */
    protected boolean validate(String host, String sig, boolean known) {
        // The default implementation always denies; the flag only changes the log message.
        if (known) {
            logger.debug("Denied " + host + ": "
                    + "Known host - Unknown algorithm.");
        } else {
            logger.debug("Denied " + host + ": Unknown host.");
        }

        return false;
    }

    /**
     * Allow a single validation attempt. Override this to implement your own
     * verification.
     *
     * @param host The server host name
     * @param key  The server public key
     * @return True if the host is allowed, otherwise false
     */
    protected boolean validate(String host, SSHFTPPublicKey key, boolean allowed) {
        // As with the fingerprint overload, this always returns false and only the log text
        // depends on the flag.
        if (allowed) {
            logger.debug("Denied " + host + ": "
                    + "Known host - Unknown algorithm.");
        } else {
            logger.debug("Denied " + host + ": Unknown host.");
        }

        return false;
    }

    /**
     * createKnownHostsVerification
     *
     * @return KnownHostsKeyVerification
     */
    private AbstractKnownHostsKeyVerification createKnownHostsVerification() {
        return new AbstractKnownHostsKeyVerification() {

            /**
             * Verify a host and public key
             *
             * @param host the host name / address
             * @param pk   The public key supplied by the host
             * @return boolean Verfication for this host and public key succeeded
             * or not
             * @throws com.enterprisedt.net.j2ssh.transport.TransportProtocolException
             */
            public boolean verifyHost(String host, SshPublicKey pk)
                    throws TransportProtocolException {
                // The key is recorded before the enabled check, so getHostPublicKey reports the
                // last server key even when validation is turned off.
                hostPublicKey = new SSHFTPPublicKey(pk);
                if (hostValidationEnabled) {
                    return super.verifyHost(host, pk);
                } else {
                    // With validation disabled every host key is accepted without consulting the
                    // known hosts entries.
                    return true;
                }
            }

            // logs key mismatch
            public void onHostKeyMismatch(String host, SshPublicKey allowedHostKey,
                                          SshPublicKey actualHostKey)
                    throws TransportProtocolException {
                // A mismatch is only logged here; nothing in this method itself accepts or rejects
                // the connection.
                SSHFTPValidator.logger.warn("Host-key mismatch: allowed host-key, '"
                        + allowedHostKey.getFingerprint()
                        + "', does not match actual host-key, '"
                        + actualHostKey.getFingerprint() + "'.");
            }

            // called when host key is unknown
            public boolean onUnknownHost(String host, SshPublicKey key)
                    throws TransportProtocolException {
                // The key-object overload is asked first; the fingerprint overload only runs if it
                // refuses, so a subclass may override either one. This uses the key recorded by
                // verifyHost for the same connection.
                return validate(host, hostPublicKey, false) ||
                        validate(host, key.getFingerprint(), false);
            }

            // called when host key is unknown as far as the known hosts entry goes
            public boolean onUnknownAlgorithm(String host, SshPublicKey key)
                    throws TransportProtocolException {
                // Both overloads deny by default, so a host whose key algorithm differs from its
                // known hosts entry is refused unless a subclass allows it. Both receive true here.
                return validate(host, new SSHFTPPublicKey(key), true)
                        || validate(host, key.getFingerprint(), true);
            }
        };
    }

    /**
     * Returns the HostKeyVerification.
     *
     * @return HostKeyVerification The HostKeyVerification to use
     */
    HostKeyVerification getHostKeyVerification() {
        return knownHostsVerification;
    }


    /**
     * isHostValidationEnabled
     *
     * @return boolean true if host validation enabled
     */
    public boolean isHostValidationEnabled() {
        return hostValidationEnabled;
    }

    /**
     * setHostValidationEnabled
     *
     * @param hostValidationEnabled boolean
     */
    public void setHostValidationEnabled(boolean hostValidationEnabled) {
        this.hostValidationEnabled = hostValidationEnabled;
    }

    /**
     * Get the list of known host from the verification object.
     *
     * @return hosts Hashtable
     * <pre>
     * The keynames are: hostname
     *
     * The values are Hashtables mapping algorithm name to key fingerprint
     * </pre>
     */
    public Hashtable getKnownHosts() {

        Hashtable hosts = new Hashtable();
        List entries = knownHostsVerification.getKnownHostEntries();

        for (Iterator entryIt = entries.iterator(); entryIt.hasNext();) {
            AbstractKnownHostsKeyVerification.KnownHostsEntry entry =
                    (AbstractKnownHostsKeyVerification.KnownHostsEntry) entryIt.next();
            // Hashed entries carry no readable host name and are skipped, so they never appear in
            // this table. Several keys for one host share one inner table, one slot per algorithm
            // name; a second key with the same algorithm replaces the first.
            if (entry instanceof AbstractKnownHostsKeyVerification.HostEntry) {
                AbstractKnownHostsKeyVerification.HostEntry hostEntry =
                        (AbstractKnownHostsKeyVerification.HostEntry) entry;
                String hostname = hostEntry.getHostName();
                Hashtable keyvalues = (Hashtable) hosts.get(hostname);
                if (keyvalues == null) {
                    keyvalues = new Hashtable();
                    hosts.put(hostname, keyvalues);
                }
                SshPublicKey key = hostEntry.getPublicKey();
                keyvalues.put(key.getAlgorithmName(), key.getFingerprint());
            }
        }

        return hosts;
    }

    /**
     * Get the list of known hostnames from the verification object.
     *
     * @return A string array containing the list of known  hostss.
     */
    public String[] getKnownHostnames() {
        Set hostnames = new HashSet();

        List entries = knownHostsVerification.getKnownHostEntries();
        for (Iterator it = entries.iterator(); it.hasNext();) {
            AbstractKnownHostsKeyVerification.KnownHostsEntry entry =
                    (AbstractKnownHostsKeyVerification.KnownHostsEntry) it.next();
            // Hashed entries contribute their hashed name, so the array can mix plain and hashed
            // names; the set drops duplicates and gives no order.
            if (entry instanceof AbstractKnownHostsKeyVerification.HostEntry) {
                hostnames.add(
                        ((AbstractKnownHostsKeyVerification.HostEntry) entry).getHostName());
            } else if (entry instanceof AbstractKnownHostsKeyVerification.HashedHostEntry) {
                hostnames.add(
                        ((AbstractKnownHostsKeyVerification.HashedHostEntry) entry).getHashedHostName());
            }
        }

        return (String[]) hostnames.toArray(new String[hostnames.size()]);

    }

    /**
     * Get the list of known key for a  host from the verification object.
     *
     * @param hostname The host to return the keys for.
     * @return An array of SSHFTPPublicKey objetcs for the supplied host.
     */
    public SSHFTPPublicKey[] getKnownHostKeys(String hostname) {
        List keys = new ArrayList();

        List entries = knownHostsVerification.getKnownHostEntries();
        for (Iterator it = entries.iterator(); it.hasNext();) {
            AbstractKnownHostsKeyVerification.KnownHostsEntry entry =
                    (AbstractKnownHostsKeyVerification.KnownHostsEntry) it.next();
            try {
                // An entry that cannot be matched is logged and skipped, so one bad entry does not
                // stop the other keys being returned.
                if (entry.matches(hostname)) {
                    keys.add(new SSHFTPPublicKey(
                            entry.getPublicKey()));
                }
            } catch (InvalidHostFileException e) {
                logger.warn("matching failed: " + e.getMessage());
            }
        }

        return (SSHFTPPublicKey[]) keys.toArray(new SSHFTPPublicKey[keys.size()]);
    }

    /**
     * Null until a server has presented a key through verifyHost.
     */
    public SSHFTPPublicKey getHostPublicKey() {
        return hostPublicKey;
    }
}
