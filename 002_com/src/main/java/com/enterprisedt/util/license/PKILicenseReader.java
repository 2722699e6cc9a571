package com.enterprisedt.util.license;

import com.enterprisedt.cryptix.provider.md.MD5;
import com.enterprisedt.cryptix.provider.rsa.RawRSAPublicKey;
import com.enterprisedt.cryptix.util.core.Hex;
import com.enterprisedt.util.Base32;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;

/**
 * Interrogates a licence key in the public key infrastructure (PKI) format.
 * This reader decrypts and authenticates the licence using RSA encryption with
 * a hardcoded public RSA key.
 *
 */
public class PKILicenseReader extends LicensePropertiesBase {
	
	/**
	 * Public key, hex encoded, to decrypt and authenticate
	 */
	private static final String PUBLIC_KEY_HEX =
		"001101000104008E3C681AC4E93B743CE60BEC567F48D108A90456B4865CF752EBA3480BC9C413925BBBF671D5B3AFF26A2A9330E2EF6DA196C4DFA6D2FDE79B1DD8EA1A6F28403A9E6DC0B857897B9CFD345193EE4B8A0F3FA7E67A89C3D3749ADF02BDFBD9CB9FA0F740648BBB8B802AF49CAD10611C71380D60742B198B85D7628E58E8D3BF";
			
	/**
	 * Pattern "yyyyMMdd" parses to midnight in the default time zone. SimpleDateFormat keeps
	 * state, so each reader has its own instance.
	 */
	private final SimpleDateFormat dateFormat2 = new SimpleDateFormat(PKILicenseConstants.DATE_FORMAT_PATTERN);
	private RawRSAPublicKey publicKey;
	private LicenseRawRSACipher cipher;
	private MD5 md5Digest = new MD5();
	
	/**
	 * Construct the reader from the owner and license key
	 */
	public PKILicenseReader(String ownerName, String key) throws LicenseException 
	{
		this.cipher = new LicenseRawRSACipher();
		
		this.key = key;
		try {
			// Every failure, including a bad key, a short plaintext or an owner mismatch, surfaces
			// as a LicenseException carrying only the original message.
			publicKey = new RawRSAPublicKey(new ByteArrayInputStream(
					Hex.fromString(PUBLIC_KEY_HEX)));
			
	    	parseLicenseKey(ownerName, key);						
		}
		catch (Exception e) {
			throw new LicenseException(e.getMessage());
		}
	}

	public EDTProduct getProduct() {
		return product;
	}

	/**
	 * Parse the given key for the given owner
	 * 
     * @param ownerName string that must identify the licensed owner
     * @param key the license key
	 */
	private void parseLicenseKey(String ownerName, String key) 
		throws Exception
	{
    	// initialise the decrypt cipher
    	this.cipher.initDecrypt(publicKey);
		
    	// decrypt the Base32-decoded key
		byte[] plaintext = this.cipher.crypt(Base32.decode(key));
		
		// parse the date
		int headerSize = PKILicenseConstants.DATE_FORMAT_PATTERN.length()+2;
		// Plaintext layout: 8 date characters plus a 2-digit product code make a 10-byte header,
		// byte 10 holds the flags, and bytes 11 onwards hold the owner digest. For example, a
		// 27-byte plaintext leaves 16 bytes to verify.
		String header = new String(plaintext, 0, headerSize, "US-ASCII");
		this.expiryDate = this.dateFormat2.parse(header.substring(0, 8));
		
		// retrieve the product
		this.product = EDTProduct.getProduct(Integer.parseInt(header.substring(8,10)));
		
		// retrieve the flags
		this.flags = toBooleanFlags(plaintext[headerSize]);
		// flags[0] is the bit with value 1 in the flags byte.
		this.isTrial = this.flags[0];
		
		// pull out all remaining bytes for verification with the
		// MD5 digest of the owner
		byte[] verify = new byte[plaintext.length-headerSize-1];
		// A plaintext shorter than 11 bytes gives a negative length above and throws before this
		// copy.
		System.arraycopy(plaintext, headerSize+1, verify, 0, verify.length);
		// owner is set only after the supplied name matches the digest in the key.
		this.owner = verifyOwner(ownerName, verify);
		// productStr is derived from the decoded product, not supplied by the caller.
		this.productStr = this.product.toString();
	}

	/**
	 * Verify the owner against the expected MD5 digest of the owner name.
     * 
     * @param ownerName string that must match the licensed owner
     * @param expectedDigest the expected digest
	 * @return the verified owner name
	 */
	private String verifyOwner(String ownerName, byte[] expectedDigest) 
		throws Exception
	{
		// An MD5 digest is 16 bytes, so the key must carry exactly 16 trailing bytes to match.
		// Characters outside US-ASCII are replaced during encoding, so such names can share a
		// digest.
		byte[] ownerNameDigest = this.md5Digest.digest(ownerName.getBytes("US-ASCII"));
			

		// if the digest calculated from the owner name matches the expected digest, then the
		// correct owner is trying to use it        
		if (ownerNameDigest.length != expectedDigest.length)
			throw new LicenseException(ownerName + " does not match license key owner");
			
		for (int i = 0; i < expectedDigest.length; i++) {
			if (ownerNameDigest[i] != expectedDigest[i])
				throw new LicenseException(ownerName + " does not match license key owner");
		}		
		return ownerName;
	}

	/**
     * Convert a byte into a set of boolean flags. 
     * 
     * @param flagsAsByte represents all flags as a byte
     * @return array of boolean flags
     */
    private boolean[] toBooleanFlags(byte flagsAsByte) {
        boolean[] flags = new boolean[8];
        for (int i = 0; i < 8; i++) {
            // The byte is sign-extended to an int, but the masks only test the low 8 bits, so a
            // negative byte still decodes correctly.
            if ((flagsAsByte & PKILicenseConstants.BIT_MASKS[i]) == PKILicenseConstants.BIT_MASKS[i]) {
                flags[i] = true;
            }
            else {
                flags[i] = false; 
            }
        }
        return flags;
    }

}
