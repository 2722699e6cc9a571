package userauth;

import arch.BinaryString;
import arch.UTF8String;
import arch.Uint32;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import util.AppException;
import util.Base64;

/**
 * This class reads a private key file in PuTTY format and assists
 * in signing data for the public key authentication method.
 */
public class PrivateKeyFile
{
    /** Algorithm name for this key, as read from the file. */
    private String algorithm_ = null;
    /** Public key content, as the raw header data portion from the file. */
    private byte[] publicKeyBlob_ = null;
    /** Private key content, as the raw blob portion from the file, unencrypted. */
    private byte[] privateKeyBlob_ = null;

    private byte[] nBytes_ = null;
    private byte[] eBytes_ = null;
    private byte[] dBytes_ = null;
    private byte[] qBytes_ = null;
    private byte[] pBytes_ = null;
    private byte[] gBytes_ = null;
    private byte[] yBytes_ = null;
    private byte[] xBytes_ = null;

    /**
     * Constructs an object for the named key file, using the specified
     * passphrase.  The key file will be read from disk and processed as part
     * of this object's construction.
     *
     * @param filename Pathname to private key file.
     * @param passphrase Passphrase for encrypted private key file.
     */
    public PrivateKeyFile(String filename, String passphrase)
    throws IOException, AppException, GeneralSecurityException
    {
        File keyfile = new File(filename);
        if (!keyfile.exists())
            throw new AppException("Key file does not exist.");
        loadPuttyFile(keyfile, passphrase);
    }

    /**
     * Utility method, returns the public key algorithm.
     */
    public String getAlgorithm()
    {
        return algorithm_;
    }

    /**
     * Utility method, returns the public key blob.
     */
    public byte[] getPublicKeyBlob()
    {
        return publicKeyBlob_;
    }

    /**
     * Utility method, signs the given data and returns the signature
     * blob to send to the SSH server.  On an unknown algorithm or an error,
     * the data is returned unchanged.
     */
    public byte[] signData(byte[] data)
    {
        try
        {
            // Both branches wrap the raw signature as a string naming the algorithm followed by a
            // binary string of signature bytes.
            if (algorithm_.equals("ssh-rsa"))
            {
                // The modulus and private exponent alone are enough for signing; the public
                // exponent read from the blob is not used here.
                RSAPrivateKeySpec ks = new RSAPrivateKeySpec(new BigInteger(nBytes_), new BigInteger(dBytes_));
                PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(ks);
                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initSign(key);
                sig.update(data);
                byte[] signature = sig.sign();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                new UTF8String(algorithm_).writeTo(out);
                new BinaryString(signature).writeTo(out);
                return out.toByteArray();
            }
            else if (algorithm_.equals("ssh-dss"))
            {
                DSAPrivateKeySpec ks = new DSAPrivateKeySpec(new BigInteger(xBytes_), new BigInteger(pBytes_), new BigInteger(qBytes_), new BigInteger(gBytes_));
                PrivateKey key = KeyFactory.getInstance("DSA").generatePrivate(ks);
                Signature sig = Signature.getInstance("SHA1withDSA");
                sig.initSign(key);
                sig.update(data);
                byte[] signature = sig.sign();
                // Extract r and s from the encoded signature and pack them into 20 bytes each.
                int index = 3;
                byte[] r = new byte[signature[index++] & 255];
                System.arraycopy(signature, index, r, 0, r.length);
                index += (1 + r.length);
                byte[] s = new byte[signature[index++] & 255];
                System.arraycopy(signature, index, s, 0, s.length);
                System.out.println("Signature: " + bytesToHexString(signature));
                // The SSH form is r and s as fixed 20-byte fields, 40 bytes in all.
                signature = new byte[40];
                // A longer r (such as 21 bytes with a leading zero sign byte) keeps its last 20
                // bytes; a shorter one is right-aligned and left-padded with zeros.
                if (r.length >= 20)
                    System.arraycopy(r, r.length - 20, signature, 0, 20);
                else
                    System.arraycopy(r, 0, signature, 20 - r.length, r.length);
                if (s.length >= 20)
                    System.arraycopy(s, s.length - 20, signature, 20, 20);
                else
                    System.arraycopy(s, 0, signature, 40 - s.length, s.length);
                System.out.println("Signature: " + bytesToHexString(signature));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                new UTF8String(algorithm_).writeTo(out);
                new BinaryString(signature).writeTo(out);
                return out.toByteArray();
            }
            else
                return data;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return data;
        }
    }

    /**
     * Reads the key file in PuTTY format from the specified file object.
     * If the key file is encrypted and no passphrase is given, an exception
     * will be thrown.
     */
    private void loadPuttyFile(File keyfile, String passphrase)
    throws IOException, AppException, GeneralSecurityException
    {
        BufferedReader in = null;
        String line = null;
        try
        {
            in = new BufferedReader(new FileReader(keyfile));
            // Read algorithm name.
            line = in.readLine();
            // Each header is found by skipping ahead to the first line with its prefix, so the
            // headers must appear in this order: algorithm, encryption, public lines, private
            // lines, private MAC.
            while (line != null && !line.startsWith("PuTTY-User-Key-File-2:"))
                line = in.readLine();
            if (line == null)
                throw new AppException("Unexpected file format.");
            // Offset 22 is the length of the prefix tested above, so only the value after the
            // colon remains; offsets 11, 13 and 14 below follow the same rule.
            algorithm_ = line.substring(22).trim();
            // Read line giving encryption method to use; "none" is allowed.
            line = in.readLine();
            while (line != null && !line.startsWith("Encryption:"))
                line = in.readLine();
            if (line == null)
                throw new AppException("Could not determine encryption of key file.");
            String encryption = line.substring(11).trim();
            // Read public key component; the comment on the way is part of the MAC.
            String comment = "";
            line = in.readLine();
            while (line != null && !line.startsWith("Public-Lines:"))
            {
                if (line.startsWith("Comment: "))
                    comment = line.substring(9);
                line = in.readLine();
            }
            if (line == null)
                throw new AppException("Could not locate public portion of key file.");
            // A count line that is not a number throws NumberFormatException rather than
            // AppException.
            int numlines = Integer.parseInt(line.substring(13).trim());
            StringBuilder buff = new StringBuilder();
            for (int i = 0; i < numlines; i++)
            {
                line = in.readLine();
                if (line == null)
                    throw new AppException("Public key is incomplete in key file.");
                buff.append(line);
            }
            // Base64 lines are joined without separators before decoding.
            publicKeyBlob_ = Base64.decodeBase64(buff.toString());
            // Read private key component.
            line = in.readLine();
            while (line != null && !line.startsWith("Private-Lines:"))
                line = in.readLine();
            if (line == null)
                throw new AppException("Could not locate private portion of key file.");
            numlines = Integer.parseInt(line.substring(14).trim());
            buff.setLength(0);
            for (int i = 0; i < numlines; i++)
            {
                line = in.readLine();
                if (line == null)
                    throw new AppException("Private key is incomplete in key file.");
                buff.append(line);
            }
            // Decryption must come before parseKeys, which reads the private exponent from the
            // start of this blob.
            privateKeyBlob_ = decryptPrivateKey(encryption, Base64.decodeBase64(buff.toString()), passphrase);
            // The MAC tells a wrong passphrase or an altered file from a good key.
            line = in.readLine();
            while (line != null && !line.startsWith("Private-MAC:"))
                line = in.readLine();
            if (line == null || !line.substring(12).trim().equalsIgnoreCase(bytesToHexString(privateMac(encryption, comment, passphrase))))
                throw new AppException("Wrong passphrase or corrupted key file.");
            parseKeys();
        }
        finally
        {
            if (in != null)
                in.close();
        }
    }

    /**
     * Decrypts the given private key using the supplied key type and
     * passphrase.  If the key type is "none", the private key data is simply
     * returned; otherwise a passphrase is required.
     */
    private byte[] decryptPrivateKey(String keytype, byte[] privateData, String passphrase)
    throws AppException, GeneralSecurityException, IOException
    {
        if (keytype.equalsIgnoreCase("none"))
            return privateData;
        if (passphrase == null)
            throw new AppException("Passphrase not provided for encrypted key file.");

        if (keytype.equalsIgnoreCase("aes256-cbc"))
        {
            // The 32-byte AES-256 key comes from two SHA-1 digests (20 bytes each, 40 total) of a
            // 4-byte counter 0 and then 1 followed by the passphrase; only the first 32 bytes are
            // kept.
            byte[] key = new byte[32];
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            ByteArrayOutputStream temp = new ByteArrayOutputStream();
            for (int i = 0; i <= 1; i++)
            {
                md.update(Uint32.toByteArray(i));
                md.update(UTF8String.getBytes(passphrase));
                // digest() resets the MessageDigest, so each round hashes only its own counter and
                // passphrase.
                temp.write(md.digest());
            }
            System.arraycopy(temp.toByteArray(), 0, key, 0, key.length);
            SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // Uses an all-zero IV and no padding, so the encrypted data must be a multiple of 16
            // bytes or doFinal throws.
            cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(new byte[16]));
            return cipher.doFinal(privateData);
        }
        else
            throw new AppException("Unrecognized encryption type in private key file.");
    }

    /**
     * Returns the HMAC-SHA1 of the algorithm, encryption, comment, public blob and decrypted
     * private blob, each as a length-prefixed string, keyed with the SHA-1 of
     * "putty-private-key-file-mac-key" and the passphrase (none for an unencrypted file).
     */
    private byte[] privateMac(String encryption, String comment, String passphrase)
    throws GeneralSecurityException, IOException
    {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(UTF8String.getBytes("putty-private-key-file-mac-key"));
        if (!encryption.equalsIgnoreCase("none"))
            md.update(UTF8String.getBytes(passphrase));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(md.digest(), "HmacSHA1"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new UTF8String(algorithm_).writeTo(out);
        new UTF8String(encryption).writeTo(out);
        new UTF8String(comment).writeTo(out);
        new BinaryString(publicKeyBlob_).writeTo(out);
        new BinaryString(privateKeyBlob_).writeTo(out);
        return mac.doFinal(out.toByteArray());
    }

    /**
     * Parses out the key components used for signing.
     */
    private void parseKeys()
    throws IOException, AppException
    {
        ByteArrayInputStream in = new ByteArrayInputStream(publicKeyBlob_);
        // The algorithm is taken again from the public blob, and this value decides which
        // components are filled in; it is compared without regard to case.
        String algorithm = new UTF8String(in).toString();
        if (algorithm.equalsIgnoreCase("ssh-rsa"))
        {
            // In the RSA public blob the exponent e comes before the modulus n.
            eBytes_ = new BinaryString(in).getByteArray();
            nBytes_ = new BinaryString(in).getByteArray();
            ByteArrayInputStream in2 = new ByteArrayInputStream(privateKeyBlob_);
            dBytes_ = new BinaryString(in2).getByteArray();
        }
        else if (algorithm.equalsIgnoreCase("ssh-dss"))
        {
            pBytes_ = new BinaryString(in).getByteArray();
            qBytes_ = new BinaryString(in).getByteArray();
            gBytes_ = new BinaryString(in).getByteArray();
            yBytes_ = new BinaryString(in).getByteArray();
            ByteArrayInputStream in2 = new ByteArrayInputStream(privateKeyBlob_);
            xBytes_ = new BinaryString(in2).getByteArray();
        }
        else
            throw new AppException("Unexpected algorithm in public key block.");
    }

    /**
     * Maps all bytes in hex to a string of hex digits.
     */
    public static String bytesToHexString(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++)
        {
            // Masking gives 0 to 255 so negative bytes do not print as sign-extended hex; values
            // below 0x10 get a leading zero so each byte is always two digits.
            int value = 0xFF & ((int) bytes[i]);
            if (value < 0x10)
                sb.append('0');
            sb.append(Integer.toHexString(value));
        }
        return sb.toString();
    }
}
