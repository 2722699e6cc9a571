package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.j2ssh.transport.AlgorithmNotSupportedException;
import com.enterprisedt.net.j2ssh.transport.cipher.SshCipherFactory;
import com.enterprisedt.net.j2ssh.transport.compression.SshCompressionFactory;
import com.enterprisedt.net.j2ssh.transport.hmac.SshHmacFactory;
import com.enterprisedt.net.j2ssh.transport.kex.SshKeyExchangeFactory;
import com.enterprisedt.net.j2ssh.transport.publickey.SshKeyPairFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * Represents a cipher, compression, key-exchange, key-pair or MAC algorithm.
 * Useful for limiting the choice made during the connection
 * and authentication stages of the SSH2 protocol. The static fields should
 * be used to limit the choice of algorithms for the session &quot;from the
 * outside&quot; (see {@link #getAlgorithms}, {@link #getAlgorithms(int)},
 * {@link #getAlgorithm(String)}, {@link #setAlgorithmEnabled(SSHFTPAlgorithm,boolean)}. The
 * methods {@link #getEnabledAlgorithms}, {@link #getEnabledAlgorithms(int)},
 * {@link #disableAllAlgorithms} and
 * {@link #disableAllAlgorithms(int)} may be used to configure the allowed
 * algorithms. For information on the allowed cipher, compression, key-pair,
 * key-exchange and MAC algorithms allowed see
 * {@link com.enterprisedt.net.j2ssh.transport.cipher},
 * {@link com.enterprisedt.net.j2ssh.transport.compression},
 * {@link com.enterprisedt.net.j2ssh.transport.kex},
 * {@link com.enterprisedt.net.j2ssh.transport.publickey},
 * {@link com.enterprisedt.net.j2ssh.transport.hmac}.
 * </p>
 */
public class SSHFTPAlgorithm {
    /** Cipher algorithm */
    public final static int CIPHER = 0;

    /** Compression algorithm */
    public final static int COMPRESSION = 1;

    /** Key-exchange algorithm */
    public final static int KEY_EXCHANGE = 2;

    /** Key-pair algorithm */
    public final static int KEY_PAIR = 3;

    /** MAC algorithm */
    public final static int MAC = 4;

    /** TripleDES-CBC cipher */
    public final static SSHFTPAlgorithm CIPHER_3DES_CBC = new SSHFTPAlgorithm("3des-cbc",
                                                                        CIPHER);

    /** Blowfish-CBC cipher */
    public final static SSHFTPAlgorithm CIPHER_BLOWFISH_CBC = new SSHFTPAlgorithm("blowfish-cbc",
                                                                            CIPHER);

    /** AES 128 bit CBC cipher */
    public final static SSHFTPAlgorithm CIPHER_AES128_CBC = new SSHFTPAlgorithm("aes128-cbc",
                                                                            CIPHER);

    /** AES 192 bit CBC cipher */
    public final static SSHFTPAlgorithm CIPHER_AES192_CBC = new SSHFTPAlgorithm("aes192-cbc",
                                                                            CIPHER);

    /** AES 256 bit CBC cipher */
    public final static SSHFTPAlgorithm CIPHER_AES256_CBC = new SSHFTPAlgorithm("aes256-cbc",
                                                                            CIPHER);

    /** No compression */
    public final static SSHFTPAlgorithm COMPRESSION_NONE = new SSHFTPAlgorithm("none",
                                                                        COMPRESSION);

    /** ZLib compression */
    public final static SSHFTPAlgorithm COMPRESSION_ZLIB = new SSHFTPAlgorithm("zlib",
                                                                         COMPRESSION);

    /** Diffie-Hellman key-exchange */
    public final static SSHFTPAlgorithm KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP1_SHA1 =
        new SSHFTPAlgorithm("diffie-hellman-group1-sha1", KEY_EXCHANGE);

    /** RSA key-pair */
    public final static SSHFTPAlgorithm KEY_RSA = new SSHFTPAlgorithm("ssh-rsa",
                                                                KEY_PAIR);

    /** DSA key-pair */
    public final static SSHFTPAlgorithm KEY_DSA = new SSHFTPAlgorithm("ssh-dss",
                                                                KEY_PAIR);

    /** HMAC 96bit MD5 */
    public final static SSHFTPAlgorithm MAC_MD5_96 = new SSHFTPAlgorithm("hmac-md5-96",
                                                                   MAC);

    /** HMAC MD5 */
    public final static SSHFTPAlgorithm MAC_MD5 = new SSHFTPAlgorithm("hmac-md5",
                                                                MAC);

    /** HMAC 96bit SHA1 */
    public final static SSHFTPAlgorithm MAC_SHA1_96 = new SSHFTPAlgorithm("hmac-sha1-96",
                                                                    MAC);

    /** HMAC SHA1 */
    public final static SSHFTPAlgorithm MAC_SHA1 = new SSHFTPAlgorithm("hmac-sha1",
                                                                 MAC);

    // Master table of all algorithms
    private static Hashtable algorithmsByCode = new Hashtable();

    // Initializer
    static {
        algorithmsByCode.put(CIPHER_3DES_CBC.getCode(), CIPHER_3DES_CBC);
        algorithmsByCode.put(CIPHER_BLOWFISH_CBC.getCode(), CIPHER_BLOWFISH_CBC);
        algorithmsByCode.put(CIPHER_AES128_CBC.getCode(), CIPHER_AES128_CBC);
        algorithmsByCode.put(CIPHER_AES192_CBC.getCode(), CIPHER_AES192_CBC);
        algorithmsByCode.put(CIPHER_AES256_CBC.getCode(), CIPHER_AES256_CBC);

        algorithmsByCode.put(COMPRESSION_NONE.getCode(), COMPRESSION_NONE);
        algorithmsByCode.put(COMPRESSION_ZLIB.getCode(), COMPRESSION_ZLIB);

        algorithmsByCode.put(KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP1_SHA1.getCode(),
                             KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP1_SHA1);

        algorithmsByCode.put(KEY_RSA.getCode(), KEY_RSA);
        algorithmsByCode.put(KEY_DSA.getCode(), KEY_DSA);

        algorithmsByCode.put(MAC_MD5_96.getCode(), MAC_MD5_96);
        algorithmsByCode.put(MAC_MD5.getCode(), MAC_MD5);
        algorithmsByCode.put(MAC_SHA1_96.getCode(), MAC_SHA1_96);
        algorithmsByCode.put(MAC_SHA1.getCode(), MAC_SHA1);
    }

    /**
     * Get all algorithms.
     * @return array of {@link SSHFTPAlgorithm}'s, any of which may be
     * passed to {@link #setAlgorithmEnabled}.
     */
    public static SSHFTPAlgorithm[] getAlgorithms() {
        // Get all the algorithms
        SSHFTPAlgorithm[] algorithms = new SSHFTPAlgorithm[algorithmsByCode.size()];
        // Hashtable.values() has no defined order, so the order of the returned array must not be
        // relied upon. Each algorithm appears once because every code in the table is distinct.
        algorithmsByCode.values().toArray(algorithms);

        return algorithms;
    }

    /**
     * Get all the algorithms of of the given type (e.g. {@link #CIPHER}.
     * @param type an integer representing the type of algorithm e.g.
     * {@link #CIPHER}, {@link #COMPRESSION}, {@link #KEY_EXCHANGE},
     * {@link #KEY_PAIR}, {@link #MAC}
     * @return array of {@link SSHFTPAlgorithm}'s
     * @throws SSHFTPException if the type does not represent any valid algorithm
     */
    public static SSHFTPAlgorithm[] getAlgorithms(int type)
        throws SSHFTPException {
        // Check the required type exists
        if ((type < CIPHER) || (type > MAC)) {
            // The range check relies on the type constants being the contiguous values 0 to 4.
            // Adding a type outside that range means widening this test as well as the switch
            // statements below.
            throw new SSHFTPException("No such algorithm type " + type);
        }

        // Get all the required algorithms
        List list = new ArrayList();
        // A linear scan over all thirteen registered algorithms. The result is empty only if no
        // registered algorithm has this type, and its order follows the Hashtable's iteration
        // order.
        Iterator it = algorithmsByCode.values().iterator();

        while (it.hasNext()) {
            SSHFTPAlgorithm algorithm = (SSHFTPAlgorithm) it.next();

            if (algorithm.getType() == type) {
                list.add(algorithm);
            }
        }

        SSHFTPAlgorithm[] algorithms = new SSHFTPAlgorithm[list.size()];
        list.toArray(algorithms);

        return algorithms;
    }

    /**
     * Get the {@link SSHFTPAlgorithm} represent a specific implementation.
     * @param code the cipher, compression, key-pair, key-exchange or MAC
     * code (e.g. <em>"hmac-md5"</em>.
     * @return the {@link SSHFTPAlgorithm} representing the code or null if
     * no {@link SSHFTPAlgorithm} exists with the code in question
     */
    public static SSHFTPAlgorithm getAlgorithm(String code) {
        // A code that is null makes Hashtable.get throw NullPointerException rather than return
        // null. An unregistered code such as "aes128-ctr" returns null.
        return (SSHFTPAlgorithm) algorithmsByCode.get(code);
    }

    /**
     * Get the enabled algorithms of every type, in the order cipher,
     * compression, key-exchange, key-pair and MAC.
     * @return all enabled algorithms
     */
    public static SSHFTPAlgorithm[] getEnabledAlgorithms() {
        // Every type passed below is one of the five valid constants, so the checked exception
        // cannot occur in practice. It is rethrown as InternalError so that callers do not have to
        // declare it.
        try {
            ArrayList algorithms = new ArrayList();
            // The order in which the lists are appended fixes the documented output order of
            // cipher, compression, key-exchange, key-pair, then MAC. Within each type, the order
            // is whatever the corresponding factory returns.
            algorithms.addAll(Arrays.asList(getEnabledAlgorithms(CIPHER)));
            algorithms.addAll(Arrays.asList(getEnabledAlgorithms(COMPRESSION)));
            algorithms.addAll(Arrays.asList(getEnabledAlgorithms(KEY_EXCHANGE)));
            algorithms.addAll(Arrays.asList(getEnabledAlgorithms(KEY_PAIR)));
            algorithms.addAll(Arrays.asList(getEnabledAlgorithms(MAC)));

            SSHFTPAlgorithm[] allAlgorithms =
                new SSHFTPAlgorithm[algorithms.size()];
            algorithms.toArray(allAlgorithms);

            return allAlgorithms;
        } catch (SSHFTPException e) {
            throw new InternalError("Internal inconsistency getting all" +
                                    " algorithms - " + e.getMessage());
        }
    }

    /**
     * Get the enabled algorithms of the given type.
     * @param type an integer representing the type of algorithm e.g.
     * {@link #CIPHER}, {@link #COMPRESSION}, {@link #KEY_EXCHANGE},
     * {@link #KEY_PAIR}, {@link #MAC}
     * @return the implementations enabled for the given type; an entry is
     * null if its code has no matching {@link SSHFTPAlgorithm}
     * @throws SSHFTPException if the type does not represent any valid algorithm
     */
    public static SSHFTPAlgorithm[] getEnabledAlgorithms(int type)
        throws SSHFTPException {
        // Get the enabled algorithms from the factory class
        List enabledAlgorithms = null;

        // Each factory returns a List of algorithm code Strings. Only the codes registered in
        // algorithmsByCode can be mapped back to SSHFTPAlgorithm constants.
        switch (type) {
        case CIPHER:
            enabledAlgorithms = SshCipherFactory.getEnabledCiphers();

            break;

        case COMPRESSION:
            enabledAlgorithms = SshCompressionFactory.getEnabledCompressions();

            break;

        case KEY_EXCHANGE:
            enabledAlgorithms = SshKeyExchangeFactory.getEnabledKeyExchanges();

            break;

        case KEY_PAIR:
            enabledAlgorithms = SshKeyPairFactory.getEnabledKeyPairs();

            break;

        case MAC:
            enabledAlgorithms = SshHmacFactory.getEnabledMacs();

            break;

        default:
            throw new SSHFTPException("No such algorithm type " + type);
        }

        // Convert to {@link SSHFTPAlgorithm}'s
        SSHFTPAlgorithm[] algorithms =
            new SSHFTPAlgorithm[enabledAlgorithms.size()];

        // The result array has the same length and order as the factory's list, so the position of
        // each entry carries over.
        for (int i = 0; i < enabledAlgorithms.size(); i++) {
            String code = (String) enabledAlgorithms.get(i);

            // A null entry is treated as an internal fault rather than being silently skipped. The
            // error message will always read "null", since the only case that reaches it is a null
            // code.
            if (code == null) {
                throw new InternalError(
                    "Internal inconsistency getting algorithm " + code);
            }

            // A code the factory has enabled but this class does not register maps to null here.
            // The resulting array may therefore contain null entries, as the Javadoc states.
            algorithms[i] = getAlgorithm(code);
        }

        return algorithms;
    }

    /**
     * Disable all algorithms of the given type. Only those algorithms enabled
     * specifically via {@link #setAlgorithmEnabled} will be available.
     * @param type an integer representing the type of algorithm e.g.
     * {@link #CIPHER}, {@link #COMPRESSION}, {@link #KEY_EXCHANGE},
     * {@link #KEY_PAIR}, {@link #MAC}
     * @throws SSHFTPException if the type does not represent any valid algorithm
     */
    public static void disableAllAlgorithms(int type) throws SSHFTPException {
        // Disabling only affects the factory's enabled set. After this call,
        // getEnabledAlgorithms(type) returns an empty array until something is re-enabled with
        // setAlgorithmEnabled.
        switch (type) {
        case CIPHER:
            SshCipherFactory.disableAllCiphers();

            break;

        case COMPRESSION:
            SshCompressionFactory.disableAllCompressions();

            break;

        case KEY_EXCHANGE:
            SshKeyExchangeFactory.disableAllKeyExchanges();

            break;

        case KEY_PAIR:
            SshKeyPairFactory.disableAllKeys();

            break;

        case MAC:
            SshHmacFactory.disableAllMacs();

            break;

        default:
            throw new SSHFTPException("No such algorithm type " + type);
        }
    }

    /**
     * Disable all algorithms. Only those algorithms enabled specifically
     * via {@link #setAlgorithmEnabled} will be available.
     */
    public static void disableAllAlgorithms() {
        // This disables all five types unconditionally, so no type check or SSHFTPException is
        // needed. The order of the calls has no effect on the outcome.
        SshCipherFactory.disableAllCiphers();
        SshCompressionFactory.disableAllCompressions();
        SshKeyExchangeFactory.disableAllKeyExchanges();
        SshKeyPairFactory.disableAllKeys();
        SshHmacFactory.disableAllMacs();
    }

    /**
     * Set an algorithm enabled or disabled.
     * @param algorithm the {@link SSHFTPAlgorithm} to enable or disable
     * @param enabled true to enable, false to disable
     */
    public static void setAlgorithmEnabled(SSHFTPAlgorithm algorithm,
                                           boolean enabled) {
        // A null algorithm throws NullPointerException when getType() is called.
        try {
            // The type is only ever set by the private constructor, and it always receives one of
            // the five constants. The default branch is therefore unreachable for the published
            // instances.
            switch (algorithm.getType()) {
            case CIPHER:
                SshCipherFactory.setCipherEnabled(algorithm.getCode(), enabled);

                break;

            case COMPRESSION:
                SshCompressionFactory.setCompressionEnabled(algorithm.getCode(),
                                                            enabled);

                break;

            case KEY_EXCHANGE:
                SshKeyExchangeFactory.setKeyExchangeEnabled(algorithm.getCode(),
                                                            enabled);

                break;

            case KEY_PAIR:
                SshKeyPairFactory.setKeyEnabled(algorithm.getCode(), enabled);

                break;

            case MAC:
                SshHmacFactory.setMacEnabled(algorithm.getCode(), enabled);

                break;

            default:
                throw new InternalError(
                    "Internal inconsistency enabling algorithm (1) " +
                    algorithm.getCode());
            }
        } catch (AlgorithmNotSupportedException e) {
            // Every registered code is expected to be known to its factory, so
            // AlgorithmNotSupportedException is reported as an inconsistency. It is not passed on
            // to the caller as a checked exception.
            throw new InternalError(
                "Internal inconsistency enabling algorithm (2) " +
                algorithm.getCode());
        }
    }

    /**
     * Return whether or not an {@link SSHFTPAlgorithm} is enabled.
     * @param algorithm the algorithm to check
     */
    public static boolean isAlgorithmEnabled(SSHFTPAlgorithm algorithm) {
        // The result is delegated to the factory that owns the enabled state, because this class
        // stores no enabled flags of its own.
        switch (algorithm.getType()) {
        case CIPHER:
            return SshCipherFactory.isCipherEnabled(algorithm.getCode());

        case COMPRESSION:
            return SshCompressionFactory.isCompressionEnabled(algorithm.getCode());

        case KEY_EXCHANGE:
            return SshKeyExchangeFactory.isKeyExchangeEnabled(algorithm.getCode());

        case KEY_PAIR:
            return SshKeyPairFactory.isKeyEnabled(algorithm.getCode());

        case MAC:
            return SshHmacFactory.isMacEnabled(algorithm.getCode());

        default:
            // The message repeats the "enabling algorithm (1)" text used by setAlgorithmEnabled,
            // even though this method only queries the enabled state.
            throw new InternalError(
                "Internal inconsistency enabling algorithm (1) " +
                algorithm.getCode());
        }
    }

    // The algorithm code e.g. 'hmac-md5'
    private String code;

    // The algorithm type e.g. 'CIPHER'
    private int type;

    /**
     * Private constructor, cannot be instantiated outside this class.
     * @param code the algorithm code
     * @param type one of {@link #CIPHER}, {@link #COMPRESSION},
     * {@link #KEY_EXCHANGE}, {@link #KEY_PAIR}, {@link #MAC}
     */
    private SSHFTPAlgorithm(String code, int type) {
        // The constructor is private, so the static constants are the only instances and each code
        // appears exactly once. Callers can therefore compare instances by reference.
        this.code = code;
        this.type = type;
    }

    /**
     * Get the algorithm code e.g. <em>"hmac-md5-96"</em>.
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * Get the algorithm type.
     * @return one of {@link #CIPHER} etc.
     */
    public int getType() {
        return type;
    }

    /**
     * Get a friendly output representing the algorithm.
     * @return a string describing the algorithm
     */
    public String toString() {
        // The default branch throws, so typeName is always overwritten before use. The empty
        // initial value is never returned.
        String typeName = "";

        switch (type) {
        case CIPHER:
            typeName = "Cipher algorithm";

            break;

        case COMPRESSION:
            typeName = "Compression algorithm";

            break;

        case KEY_EXCHANGE:
            typeName = "Key-exchange algorithm";

            break;

        case KEY_PAIR:
            typeName = "Key-pair algorithm";

            break;

        case MAC:
            typeName = "MAC algorithm";

            break;

        default:
            throw new InternalError("Internal inconsistency - " +
                                    "SSHFTPAlgorithm.toString()");
        }

        // For example, CIPHER_AES128_CBC yields "Cipher algorithm aes128-cbc".
        return typeName + " " + code;
    }
}
