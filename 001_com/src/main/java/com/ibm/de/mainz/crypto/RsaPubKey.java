package com.ibm.de.mainz.crypto;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * An RSA public key, read from PEM text (the base64 between "BEGIN PUBLIC KEY" and "END PUBLIC KEY"), that encrypts small data such as AES
 * keys (RSA/ECB/PKCS1Padding).
 */
public class RsaPubKey {
	private PublicKey key;

	public RsaPubKey(String pem) throws InvalidKeyException {
		try {
			// Drops everything up to and including the BEGIN line, everything from the END line
			// on, and all whitespace. Text without markers is taken as plain base64.
			String base64 = pem.replaceAll("(?s).*-----BEGIN [^-]*-----|-----END [^-]*-----.*|\\s", "");
			key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
		} catch (Exception e) {
			throw new InvalidKeyException("invalid RSA public key", e);
		}
	}

	public byte[] encrypt(byte[] data) throws EncryptionError {
		try {
			// A new cipher for each call. With PKCS#1 padding the data may be at most the key size
			// in bytes minus 11, e.g. 245 bytes for a 2048-bit key.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new EncryptionError("RSA encryption failed", e);
		}
	}
}
