/*
 * Gathers fixed strings and numbers for the SSH code: the protocol version string, Java
 * Cryptography Architecture names for lookups such as Cipher.getInstance and Mac.getInstance, SSH
 * wire names for key exchange, cipher, MAC and public key algorithms, three prime and generator
 * pairs, and the default port. Every member is static and final, built once when the class loads,
 * and TWO and the hex strings stay private.
 */
package ssh;

import java.math.BigInteger;

/*
 * Constants and algorithm names
 */
public class Constants {
	
	// Client info
	public static final String SSH_CLIENT_PROTOCOL = "2.0";			// SSH protocol version

	// Math values, used for BigInteger
	private static final BigInteger TWO = BigInteger.valueOf(2);
	
	// Built-in algorithms

	public static final String JVMNAME_AES_CBC = "AES/CBC/NoPadding";
	/**
	 * NoPadding makes the Cipher add no padding, so in CBC mode callers must pass whole 16-byte
	 * AES blocks, while CTR mode acts as a stream and accepts any length.
	 */
	public static final String JVMNAME_AES_CTR = "AES/CTR/NoPadding";
	/**
	 * Names passed to Mac.getInstance and MessageDigest.getInstance, whose lookup is
	 * case-insensitive.
	 */
	public static final String JVMNAME_HMAC_MD5 = "HmacMD5";		
	public static final String JVMNAME_HMAC_SHA1 = "HmacSHA1";		
	public static final String JVMNAME_HMAC_SHA256 = "HmacSHA256";	
	public static final String JVMNAME_HMAC_SHA512 = "HmacSHA512";	
	public static final String JVMNAME_MD5 = "MD5";
	public static final String JVMNAME_SHA1 = "SHA-1";
	public static final String JVMNAME_SHA256 = "SHA-256";
	public static final String JVMNAME_SHA512 = "SHA-512";
	/**
	 * Signature names that hash the data with the named digest before the RSA step, matching
	 * ssh-rsa and rsa-sha2-256 as paired in SSHAlgorithm.
	 */
	public static final String JVMNAME_SIGNATURE_SSH_RSA = "SHA1withRSA";
	public static final String JVMNAME_SIGNATURE_RSA_SHA2_256 = "SHA256withRSA";
	
	// supported algorithms, SSH Transport Protocol standard names
	
	public static final String CIPHER_AES128_CBC = "aes128-cbc";
	/**
	 * These are wire names, so they are kept lowercase and hyphenated exactly; a HashMap lookup
	 * such as SSHAlgorithm.lookup is case-sensitive and would miss any variant.
	 */
	public static final String CIPHER_AES128_CTR = "aes128-ctr";
	/**
	 * In the group-exchange names the group is negotiated during the exchange, while the group1,
	 * group14 and group16 names use a fixed group.
	 */
	public static final String KEX_DH_EXCHANGE_SHA1 = "diffie-hellman-group-exchange-sha1";
	public static final String KEX_DH_EXCHANGE_SHA256 = "diffie-hellman-group-exchange-sha256";
	public static final String KEX_DH_GROUP1_SHA1 = "diffie-hellman-group1-sha1";
	public static final String KEX_DH_GROUP14_SHA1 = "diffie-hellman-group14-sha1";
	public static final String KEX_DH_GROUP14_SHA256 = "diffie-hellman-group14-sha256";
	public static final String KEX_DH_GROUP16_SHA512 = "diffie-hellman-group16-sha512";
	public static final String MAC_HMAC_MD5 = "hmac-md5";
	public static final String MAC_HMAC_SHA1 = "hmac-sha1";
	public static final String MAC_HMAC_SHA256 = "hmac-sha2-256";
	public static final String MAC_HMAC_SHA512 = "hmac-sha2-512";
	
	// MODP values

	private static final String OAKLEY_02_HEX = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B" +
				"80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
				"EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576" +
				"625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5" +
				"AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF";
	/**
	 * Parsing with radix 16 gives a positive BigInteger because the string has no sign, and a
	 * stray non-hex character would throw NumberFormatException while the class loads, making it
	 * unusable.
	 */
	public static final BigInteger OAKLEY_02_P = new BigInteger(OAKLEY_02_HEX, 16);
	/**
	 * BigInteger is immutable, so all three generators can share the one TWO instance.
	 */
	public static final BigInteger OAKLEY_02_G = TWO;

	/**
	 * The pieces are joined into one string before parsing, so the way the hex is split into lines
	 * has no effect on the value.
	 */
	private static final String OAKLEY_14_HEX = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B" +
				"80DC1CD129024E088A67CC74020BBEA63B139B22514A0879" +
				"8E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
				"4FE1356D6D51C245E485B576625E7EC6F44C42E9" +
				"A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5" +
				"AE9F24117C4B1FE649286651ECE45B3DC2007CB8" +
				"A163BF0598DA48361C55D39A69163FA8FD24CF5F" +
				"83655D23DCA3AD961C62F356208552BB9ED52907" +
				"7096966D670C354E4ABC9804F1746C08CA18217C" +
				"32905E462E36CE3BE39E772C180E86039B2783A2" +
				"EC07A28FB5C55DF06F4C52C9DE2BCBF695581718" +
				"3995497CEA956AE515D2261898FA0510" +
				"15728E5A8AACAA68FFFFFFFFFFFFFFFF";
	public static final BigInteger OAKLEY_14_P = new BigInteger(OAKLEY_14_HEX, 16);
	public static final BigInteger OAKLEY_14_G = TWO;

	private static final String OAKLEY_16_HEX = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B" +
				"80DC1CD129024E088A67CC74020BBEA63B139B22514A0879" + 
				"8E3404DDEF9519B3CD3A431B302B0A6DF25F1437" + 
				"4FE1356D6D51C245E485B576625E7EC6F44C42E9" + 
				"A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5" + 
				"AE9F24117C4B1FE649286651ECE45B3DC2007CB8" + 
				"A163BF0598DA48361C55D39A69163FA8FD24CF5F" + 
				"83655D23DCA3AD961C62F356208552BB9ED52907" + 
				"7096966D670C354E4ABC9804F1746C08CA18217C" + 
				"32905E462E36CE3BE39E772C180E86039B2783A2" + 
				"EC07A28FB5C55DF06F4C52C9DE2BCBF695581718" + 
				"3995497CEA956AE515D2261898FA0510" + 
				"15728E5A8AAAC42DAD33170D04507A33" + 
				"A85521ABDF1CBA64ECFB850458DBEF0A" + 
				"8AEA71575D060C7DB3970F85A6E1E4C7" + 
				"ABF5AE8CDB0933D71E8C94E04A25619D" + 
				"CEE3D2261AD2EE6BF12FFA06D98A0864" + 
				"D87602733EC86A64521F2B18177B200C" + 
				"BBE117577A615D6C770988C0BAD946E2" + 
				"08E24FA074E5AB3143DB5BFCE0FD108E" + 
				"4B82D120A92108011A723C12A787E6D7" + 
				"88719A10BDBA5B2699C327186AF4E23C" + 
				"1A946834B6150BDA2583E9CA2AD44CE8" + 
				"DBBBC2DB04DE8EF92E8EFC141FBECAA6" + 
				"287C59474E6BC05D99B2964FA090C3A2" + 
				"233BA186515BE7ED1F612970CEE2D7AF" + 
				"B81BDD762170481CD0069127D5B05AA9" + 
				"93B4EA988D8FDDC186FFB7DC90A6C08F" + 
				"4DF435C934063199FFFFFFFFFFFFFFFF";
	public static final BigInteger OAKLEY_16_P = new BigInteger(OAKLEY_16_HEX, 16);
	public static final BigInteger OAKLEY_16_G = TWO;

	// Miscellaneous
	
	public static final int PORT_SSH = 22;
	

	// Public key algorithm names

	public static final String PUBKEY_RSA_SHA2_256 = "rsa-sha2-256";
	public static final String PUBKEY_SSH_DSS = "ssh-dss";
	public static final String PUBKEY_SSH_RSA = "ssh-rsa";

}
