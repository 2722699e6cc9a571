package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.j2ssh.transport.publickey.InvalidSshKeyException;
import com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKey;
import com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKeyFormat;
import com.enterprisedt.net.j2ssh.transport.publickey.SshPublicKeyFormatFactory;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stores a server's host key (public part) and provides various methods for 
 * manipulating this. Note, the methods of this class may throw 
 * <code>NullPointerException</code> if the underlying security library is not
 * happy. See the user guide for information about configuring security.
 *
 */
public class SSHFTPPublicKey
{
    /** open ssh public key format */
    public static final int OPENSSH_FORMAT = 0;
    
    /** IETF secure shell format  */
    public static final int IETF_SECSH_FORMAT = 1;
    
    /**
     * Every public method delegates to this key, so a null key makes them throw
     * NullPointerException.
     */
    private SshPublicKey publicKey;

    /**
     * Creates a new instance of SSHFTPPublicKey
     * 
     * @param key    the underlying public key
     */
    SSHFTPPublicKey(SshPublicKey key)
    {
        publicKey = key;
    }

    /**
     * @return  the underlying public key
     */
    SshPublicKey getPublicKey()
    {
        return publicKey;
    }
    
    public String getAlgorithmName()
    {        
        return publicKey.getAlgorithmName();
    }
    
    public int getBitLength()
    {
        return publicKey.getBitLength();
    }
    
    public byte[] getKeyData()
    {
        // Returns the encoded key, which is the same bytes that write passes to the formatter.
        return publicKey.getEncoded();
    }
    
    public String getFingerprint()
    {
        return publicKey.getFingerprint();
    }
    
    public boolean equals(Object other)
    {
        if (other instanceof SSHFTPPublicKey)
            return publicKey.equals(((SSHFTPPublicKey)other).publicKey);
        return publicKey.equals(other);
    }
    
    public int hashCode()
    {   
        return publicKey.hashCode();
    }
    
    /**
     * Writes the key to the stream in the given format.
     *
     * @param out     stream to write to
     * @param format  OPENSSH_FORMAT or IETF_SECSH_FORMAT
     * @return        number of bytes written
     */
    public int write(OutputStream out, int format)
        throws SSHFTPException, IOException
    {
        SshPublicKeyFormat formatter = null;        

        try {        
            // Any code other than the two constants leaves formatter null and is rejected below.
            switch(format) {
            case OPENSSH_FORMAT:
                formatter = SshPublicKeyFormatFactory.newInstance("OpenSSH-PublicKey");
                break;
            case IETF_SECSH_FORMAT:
                formatter = SshPublicKeyFormatFactory.newInstance("SECSH-PublicKey-Base64Encoded");
                break;
            }
        }
        catch(InvalidSshKeyException ex) {
            // The factory's exception is rewrapped so that callers see only the two declared
            // exception types.
            throw new SSHFTPException(
                "Internal inconsistency in SSHFTPPublicKey.write: " + 
                ex.getMessage());
        }
            
        if (formatter == null)
            throw new SSHFTPException("Unsupported key format-code: " + format); 
        
        // Only the formatted bytes are written. out is neither flushed nor closed, and the return
        // value is their count.
        byte[] buf = formatter.formatKey(publicKey.getEncoded());
        out.write(buf);
        return buf.length;        
    }    
}
