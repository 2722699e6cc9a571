package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.j2ssh.transport.AbstractKnownHostsKeyVerification;
import com.enterprisedt.net.j2ssh.transport.HostKeyVerification;
import com.enterprisedt.net.j2ssh.transport.TransportProtocolException;
import com.enterprisedt.net.j2ssh.transport.publickey.InvalidSshKeyException;
import com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKey;
import com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKeyFile;
import com.enterprisedt.util.StringUtils;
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
 *
 * Performs various duties associated with host validation, through
 * delegating functionality to a AbstractKnownHostsKeyVerification.
 *
 */
public class SSHFTPValidator
{
    /** logging stream */
    private Logger log = Logger.getLogger("SSHFTPValidator");

    /** our host verification class */
    private AbstractKnownHostsKeyVerification verification = null;

    /** are we validating hosts? */
    private boolean hostValidationEnabled = true;

    /** the immediate server's host-key */
    private SSHFTPPublicKey hostPublicKey = null;

    /**
     * Create a host validator.
     *
     * Many of the methods of this class may throw <code>NullPointerException</code>
     * if the underlying security library is not
     * happy. See the user guide
     * for information about configuring security.
     *
     */
    public SSHFTPValidator()
    {
        // Each validator has its own verification, whose callbacks read and set this instance's
        // fields.
        this.verification = createVerification();
    }


    public boolean isPortsInKnownHosts()
    {
        return verification.isPortsInKnownHosts();
    }

    public void setPortsInKnownHosts(boolean portsInKnownHosts)
    {
        verification.setPortsInKnownHosts(portsInKnownHosts);
    }

    public void loadKnownHosts(String knownhosts)
            throws FileNotFoundException, IOException
    {
        log.debug("Loading known hosts file " + knownhosts);
        verification.parse(knownhosts);
    }

    /**
     * <p>
     * Load a known hosts file, passed in an <code>InputStream</code>.
     * </p>
     * <p>
     * The entries are representations of the output from the
     * <code>saveKnownHosts</code> method:
     * <pre>
     * 192.168.0.1,myhost.example 1024 35 ...
     * </pre>
     * </p>
     *
     * @param is InputStream representing the known hosts file
     * @throws IOException if an error occurs reading the input stream
     */
    public void loadKnownHosts(InputStream is)
        throws IOException
    {
        log.debug("Loading known hosts from stream");
        verification.parse(is);
    }


    public void saveKnownHosts ()
        throws IOException
    {
        // save to mentioned known hosts file
        log.debug("Saving to known hosts file " + verification.getKnownhosts());
        verification.saveHostFile();
    }

    public void saveKnownHosts(String knownhosts)
            throws IOException
    {
        // save to mentioned known hosts file
        log.debug("Saving to known hosts file " + knownhosts);
        verification.saveHostFile(knownhosts);
    }

    public void addKnownHost(String host, String hostKeyFile)
            throws IOException, InvalidSshKeyException
    {
        log.debug("Adding known host '" + host + "'");
        SshPublicKeyFile keyFile = SshPublicKeyFile.parse(new File(hostKeyFile));
        // The file and stream versions differ only in the third argument they pass to allowHost.
        verification.allowHost(host,
            keyFile.toPublicKey(), false);
    }

    public void addKnownHost(String host, InputStream in)
            throws IOException, InvalidSshKeyException
    {
        SshPublicKeyFile keyFile = SshPublicKeyFile.parse(in);
        verification.allowHost(host,
            keyFile.toPublicKey(), true);
    }


    public void removeKnownHost (String host)
    {
        verification.removeAllowedHost(host);
    }

    public void removeAllKnownHosts ()
    {
        verification.removeAllAllowedHosts();
    }

    /**
     * Validate a host that is not in the known hosts. This implementation
     * always denies; subclasses may override it.
     *
     * @param hostname			IP address of host.
     * @param fingerprint		The fingerprint of host's host key.
     *
     * @return					Should continue with the connection.
     */
    protected boolean validate(String hostname, String fingerprint, boolean unknownAlgorithm) {

        if(unknownAlgorithm) {
            log.debug("Denied "+hostname+": Known host - Unknown algorithm.");
        } else {
            log.debug("Denied "+hostname+": Unknown host.");
        }

        return false;
    }

    /**
     * Validate a host that is not in the known hosts. This implementation
     * always denies; subclasses may override it.
     *
     * @param hostname			IP address of host.
     * @param fingerprint		The host's host key.
     *
     * @return					Should continue with the connection.
     */
    protected boolean validate(String hostname, SSHFTPPublicKey fingerprint, boolean unknownAlgorithm) {

        if(unknownAlgorithm) {
            log.debug("Denied "+hostname+": Known host - Unknown algorithm.");
        } else {
            log.debug("Denied "+hostname+": Unknown host.");
        }

        return false;
    }


    /* We require a way of checking with what host-key the
     * verification succeeds. In order to achieve this we
     * must sub-class the abstract class as follows:
    */
    private AbstractKnownHostsKeyVerification createVerification() {

        // This anonymous subclass captures the key offered by the server and routes unknown-host
        // decisions to the overridable validate methods.
        return new AbstractKnownHostsKeyVerification () {

            /* The following method makes access to the host-key of the
               immediately visible server accessible.
            */
            public boolean verifyHost(String hostname, SshPublicKey publickey)
                                throws TransportProtocolException {

                // The key is recorded before the enabled check, so getHostPublicKey returns the
                // server's key even when validation is off. Each verification overwrites it.
                hostPublicKey = new SSHFTPPublicKey(publickey);

                // if not enabled, always positive
                if(!hostValidationEnabled) return true;
                // With validation on, the superclass's known-hosts check decides.
                return super.verifyHost(hostname, publickey);
            }

            public void onHostKeyMismatch(String hostname,
                                          SshPublicKey allowedHostKey,
                                          SshPublicKey actualHostKey)
                throws TransportProtocolException {

                // This override only logs and does not throw.
                log.warn("Host-key mismatch: allowed host-key, '" +
                    allowedHostKey.getFingerprint() + "', does not match " +
                    "actual host-key, '" + actualHostKey.getFingerprint() + "'.");
            }

            public boolean onUnknownHost(String hostname, SshPublicKey publickey)
                throws TransportProtocolException {

                // The key-based validate is asked first, and the fingerprint one only if that
                // refuses. With neither overridden, the host is refused. The key passed is
                // hostPublicKey, as recorded in verifyHost.
                return SSHFTPValidator.this.validate(hostname, hostPublicKey, false)
                    || SSHFTPValidator.this.validate(hostname, publickey.getFingerprint(), false);
            }

            /**
             * This method is called when the client has received and encrypted
             * host-key from the server but the client is unable to recognise the
             * encryption algorithm required to decypt the host-key.
             */
            public boolean onUnknownAlgorithm(String hostname, SshPublicKey publickey)
                throws TransportProtocolException {

                // The same order as for unknown hosts: key first, then fingerprint.
                return SSHFTPValidator.this.validate(hostname, new SSHFTPPublicKey(publickey), true)
                    || SSHFTPValidator.this.validate(hostname, publickey.getFingerprint(), true);
            }
        };
    }

    HostKeyVerification getVerification()
    {
        return this.verification;
    }

    public boolean isHostValidationEnabled()
    {
        return hostValidationEnabled;
    }

    public void setHostValidationEnabled(boolean enabled)
    {
        hostValidationEnabled = enabled;
    }
    
    
    public Hashtable getKnownHosts()
    {
        // The result maps host name to a table of algorithm name to fingerprint. Names are used as
        // stored, so a comma-separated entry stays a single key.
        Hashtable hosts = new Hashtable();

        List list = verification.getKnownHostEntries();
        for (Iterator i = list.iterator(); i.hasNext(); )
        {
            AbstractKnownHostsKeyVerification.KnownHostsEntry entry =
                    (AbstractKnownHostsKeyVerification.KnownHostsEntry)i.next();
            // Entries of other kinds are skipped.
            if(entry instanceof AbstractKnownHostsKeyVerification.HostEntry)
            {
                AbstractKnownHostsKeyVerification.HostEntry hostEntry =
                        (AbstractKnownHostsKeyVerification.HostEntry)entry;

                String host = hostEntry.getHostName();
                Hashtable hostKeys = (Hashtable)hosts.get(host);
                if (hostKeys == null)
                {
                    hostKeys = new Hashtable();
                    hosts.put(host, hostKeys);
                }
                SshPublicKey pk = hostEntry.getPublicKey();
                // A second key with the same algorithm for the same host name replaces the first.
                hostKeys.put(pk.getAlgorithmName(), pk.getFingerprint());
            }
        }

        return hosts;
    }

    public String[] getKnownHostnames()
    {
        // A set, so a name stored in several entries appears once, and the order is not defined.
        Set names = new HashSet();

        List list = verification.getKnownHostEntries();
        for (Iterator i = list.iterator(); i.hasNext(); )
        {
            AbstractKnownHostsKeyVerification.KnownHostsEntry entry =
                    (AbstractKnownHostsKeyVerification.KnownHostsEntry)i.next();
            if(entry instanceof AbstractKnownHostsKeyVerification.HostEntry)
            {
                AbstractKnownHostsKeyVerification.HostEntry hostEntry =
                        (AbstractKnownHostsKeyVerification.HostEntry)entry;
                names.add(hostEntry.getHostName());
            }
        }

        String[] str = new String[names.size()];
        return (String[])names.toArray(str);
    }

    public SSHFTPPublicKey[] getKnownHostKeys(String hostname)
    {
        List keys = new ArrayList();

        List list = verification.getKnownHostEntries();
        for (Iterator i = list.iterator(); i.hasNext(); )
        {
            AbstractKnownHostsKeyVerification.KnownHostsEntry entry =
                    (AbstractKnownHostsKeyVerification.KnownHostsEntry)i.next();
            if(entry instanceof AbstractKnownHostsKeyVerification.HostEntry)
            {
                AbstractKnownHostsKeyVerification.HostEntry hostEntry =
                        (AbstractKnownHostsKeyVerification.HostEntry)entry;
                String host = hostEntry.getHostName();
                // Names are compared ignoring case. One entry may list several names separated by
                // commas.
                if(host.equalsIgnoreCase(hostname)) {
                    keys.add(new SSHFTPPublicKey(hostEntry.getPublicKey()));
                    continue;
                }
                // A name that starts with a comma is not split, because indexOf must be above 0.
                if (host.indexOf(',') > 0)
                {
                    String[] hosts = StringUtils.split(host, ',');
                    for (int j=0; j < hosts.length; j++)
                        if (hosts[j].equalsIgnoreCase(hostname))
                        {
                            keys.add(new SSHFTPPublicKey(hostEntry.getPublicKey()));
                            // The loop stops after the first matching name, so one entry adds its
                            // key only once.
                            break;
                        }
                }
            }
        }

        // The array is empty, not null, when nothing matches.
        SSHFTPPublicKey[] str = new SSHFTPPublicKey[keys.size()];
        return (SSHFTPPublicKey[])keys.toArray(str);
    }

    public SSHFTPPublicKey getHostPublicKey()
    {
        // This is null until verifyHost has seen a server's key.
        return hostPublicKey;
    }


}
