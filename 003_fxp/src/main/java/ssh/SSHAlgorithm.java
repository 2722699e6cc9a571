/*
 * Lists the SSH algorithms the client can negotiate, tying each to a JCA type, its SSH wire name
 * and the name passed to the Java security factories. When the enum loads, each constant's
 * constructor probes the running JVM to set its availability, and afterwards a static table maps
 * wire names back to constants for lookup. Loading also walks every installed security provider
 * and records the names of the ciphers, MACs, digests and signatures it offers. toString returns
 * the wire name, so a constant prints as it appears in the protocol.
 */
package ssh;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;

import util.Trace;

/**
 * Supported algorithms
 *
 */
public enum SSHAlgorithm {
	
	// Cryptographic algorithms

	CIPHER_AES128_CBC("Cipher", "aes128-cbc", "AES/CBC/NoPadding"),
	/**
	 * The three CTR entries share one transformation name; the AES key size comes only from
	 * getKeyLength.
	 */
	CIPHER_AES128_CTR("Cipher", "aes128-ctr", "AES/CTR/NoPadding"),
	CIPHER_AES192_CTR("Cipher", "aes192-ctr", "AES/CTR/NoPadding"),
	CIPHER_AES256_CTR("Cipher", "aes256-ctr", "AES/CTR/NoPadding"),
	
	// Compression algorithms

	COMPRESSION_NONE("Compression", "none", null),
	
	// Key exchange algorithms

	KEYEXCHANGE_DIFFIEHELLMAN_GROUP1_SHA1("KeyExchange", "diffie-hellman-group1-sha1", "SHA"),
	/**
	 * Key-exchange entries carry a digest name, but the constructor probes only the Cipher,
	 * MessageDigest, Mac and Signature types, so these are marked available without a check.
	 */
	KEYEXCHANGE_DIFFIEHELLMAN_GROUP14_SHA1("KeyExchange", "diffie-hellman-group14-sha1", "SHA"),
	KEYEXCHANGE_DIFFIEHELLMAN_GROUP14_SHA256("KeyExchange", "diffie-hellman-group14-sha256", "SHA-256"),
	KEYEXCHANGE_DIFFIEHELLMAN_GROUP16_SHA512("KeyExchange", "diffie-hellman-group16-sha512", "SHA-512"),
	KEYEXCHANGE_DIFFIEHELLMAN_SHA1("KeyExchange", "diffie-hellman-group-exchange-sha1", "SHA"),
	KEYEXCHANGE_DIFFIEHELLMAN_SHA256("KeyExchange", "diffie-hellman-group-exchange-sha256", "SHA-256"),

	// Message authentication algorithms

	MAC_HMAC_MD5("Mac", "hmac-md5", "HmacMD5"),		
	MAC_HMAC_SHA1("Mac", "hmac-sha1", "HmacSHA1"),			
	MAC_HMAC_SHA256("Mac", "hmac-sha2-256", "HmacSHA256"), 
	MAC_HMAC_SHA512("Mac", "hmac-sha2-512", "HmacSHA512"), 
	
	//	Public key algorithm names

	SIGNATURE_RSA_SHA2_256("Signature", "rsa-sha2-256", "SHA256withRSA"),
	SIGNATURE_RSA_SHA2_512("Signature", "rsa-sha2-512", "SHA512withRSA"),
	SIGNATURE_SSH_RSA("Signature", "ssh-rsa", "SHA1withRSA");
	
	// JVM algorithm types
	
	public static final String TYPE_CIPHER = "Cipher";
	/**
	 * These are constant expressions, so the constructor can read them while the enum constants
	 * are being built, a point at which ordinary static fields are still null.
	 */
	public static final String TYPE_KEYEXCHANGE = "KeyExchange";
	public static final String TYPE_MAC = "Mac";
	public static final String TYPE_MESSAGEDIGEST = "MessageDigest";
	public static final String TYPE_SIGNATURE = "Signature";
	
	// Installed algorithms

	private static final ArrayList<String> CIPHERS = new ArrayList<String>();
	private static final ArrayList<String> DIGESTS = new ArrayList<String>();	
	private static final ArrayList<String> MACS = new ArrayList<String>();	
	private static final ArrayList<String> SIGNATURES = new ArrayList<String>();
	
	// Supported algorithms
	
	private static final HashMap<String, SSHAlgorithm> ALGORITHMS = loadAlgorithms();
	
	// Member data
	
	private String type = null;
	private String sshname = null;
	private String jvmname = null;
	private boolean available;

	/**
	 * Probes once per constant; for example MAC_HMAC_SHA512 calls Mac.getInstance("HmacSHA512"),
	 * and if that fails a warning is logged and available becomes false, while types such as
	 * Compression and KeyExchange fall through to true.
	 */
	SSHAlgorithm(String type, String sshname, String jvmname) {
		
		this.type = type;
		this.sshname = sshname;
		this.jvmname = jvmname;
		
		if (type.equals(TYPE_CIPHER))
			this.available = validCipher(jvmname);
		else if (type.equals(TYPE_MESSAGEDIGEST))
			this.available = validMessageDigest(jvmname);
		else if (type.equals(TYPE_MAC))
			this.available = validMac(jvmname);
		else if (type.equals(TYPE_SIGNATURE))
			this.available = validSignature(jvmname);
		else
			this.available = true;
		
	}
	
	public String getJVMName() {
		return this.jvmname;
	}
	
	/**
	 * Returns the AES key size in bytes, which is the bit size divided by eight; for example
	 * aes192-ctr gives 192 / 8 = 24. Every non-cipher constant returns -1, so callers must check
	 * before allocating key material.
	 */
	public int getKeyLength() {
		
		switch (this) {
			
		case CIPHER_AES128_CBC:
			return 16;		// 16 bytes
			
		case CIPHER_AES128_CTR:
			return 16;		// 16 bytes
			
		case CIPHER_AES192_CTR:
			return 24;		// 24 bytes
			
		case CIPHER_AES256_CTR:
			return 32;		// 32 bytes
			
		default:
			break;
		}
		
		return -1;
		
	}
	
	public String getSSHName() {
		return this.sshname;
	}
	
	public String getType() {
		return this.type;
	}
	
	/**
	 * A constant with no JVM name needs no JCA support and reports true, while every other
	 * constant reports the constructor's probe result.
	 */
	public boolean isAvailable() {
		if (this.jvmname == null)
			return true;
		return this.available;
	}

	/**
	 * Looks up the exact, case-sensitive wire name; both a null name and an unknown name give
	 * null, so callers must handle null when the peer offers something unsupported.
	 */
	public static SSHAlgorithm lookup(String sshName) {
		
		if (sshName == null)
			return null;
		
		return ALGORITHMS.get(sshName);
		
	}

	@Override
	public String toString() {
		return this.sshname;
	}
	
	/**
	 * Several providers can register the same algorithm, so names are added only once; the linear
	 * contains check is cheap for lists of this size.
	 */
	private static final void addToList(ArrayList<String> list, String algorithm) {
	
		if ((list == null) || (algorithm == null))
			return;

		if ( !list.contains(algorithm))
			list.add(algorithm);
		
	}

	private static final HashMap<String, SSHAlgorithm> loadAlgorithms() {

		// Build list of defined algorithms
		
		HashMap<String, SSHAlgorithm> algorithms = new HashMap<String, SSHAlgorithm>();
		
		for (SSHAlgorithm algorithm : values()) {
			// Keys by wire name; all current wire names are distinct, but a repeated name would
			// let the later constant replace the earlier one.
			algorithms.put(algorithm.sshname, algorithm);
		}

		// Create list of installed algorithms

		Provider[] providers = Security.getProviders();

		for (int index = 0; index < providers.length; index++) {

			// Only the Cipher, Mac, MessageDigest and Signature service types are recorded, and
			// any other type a provider registers is ignored.
			for (Provider.Service service : providers[index].getServices()) {

				String type = service.getType();

				if (type.equals(TYPE_CIPHER)) {
				
					addToList(CIPHERS, service.getAlgorithm());
				
				}
				else if (type.equals(TYPE_MAC)) {
					
					addToList(MACS, service.getAlgorithm());
					
				}	
				else if (type.equals(TYPE_MESSAGEDIGEST)) {
					
					addToList(DIGESTS, service.getAlgorithm());
					
				}
				else if (type.equals(TYPE_SIGNATURE)) {
					
					addToList(SIGNATURES, service.getAlgorithm());
								
				}
			}
		}
		
		return algorithms;
		
	}

	/**
	 * Catching Exception covers both NoSuchAlgorithmException and NoSuchPaddingException, so any
	 * failure to build the transformation counts as unavailable.
	 */
	private static final boolean validCipher(String jvmName) {
		
		try {
			Cipher.getInstance(jvmName);
			return true;
		}
		catch (Exception e) {
			Trace.logWarn("Unable to load Cipher: " + jvmName);
			return false;
		}
		
	}
	
	private static final boolean validMac(String jvmName) {
		
		try {
			Mac.getInstance(jvmName);
			return true;
		}
		catch (Exception e) {
			Trace.logWarn("Unable to load MAC: " + jvmName);
			return false;
		}
		
	}

	/**
	 * Reached only for MessageDigest-type constants, and none is declared at present.
	 */
	private static final boolean validMessageDigest(String jvmName) {
		
		try {
			MessageDigest.getInstance(jvmName);
			return true;
		}
		catch (Exception e) {
			Trace.logWarn("Unable to load MessageDigest: " + jvmName);
			return false;
		}
		
	}
	
	private static final boolean validSignature(String jvmName) {
		
		try {
			Signature.getInstance(jvmName);
			return true;
		}
		catch (Exception e) {
			Trace.logWarn("Unable to load Signature: " + jvmName);
			return false;
		}
		
	}

}
