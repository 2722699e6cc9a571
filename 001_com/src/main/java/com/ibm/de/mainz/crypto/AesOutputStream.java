/*
 * Generates a random AES key and a random IV once, in the constructor, and sets up one encrypting
 * Cipher with them; getKey and getIv expose the raw bytes to pass on, and getCipherOutputStream
 * wraps an output stream around that cipher.
 */
package com.ibm.de.mainz.crypto;

import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * A fresh random AES key and IV; wraps streams that encrypt with them (AES/CBC/PKCS5Padding).
 */
public class AesOutputStream {
	private byte[] key;
	private byte[] iv;
	private Cipher cipher;

	/**
	 * @param keyLen key length in bits (128, 192 or 256)
	 */
	public AesOutputStream(int keyLen) throws InvalidKeyException {
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(keyLen);
			SecretKey secret = generator.generateKey();
			key = secret.getEncoded();
			// 16 bytes is the AES block size, which CBC needs as its IV length.
			iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
		} catch (Exception e) {
			// Any failure, such as a key length the provider rejects, ends up here.
			throw new InvalidKeyException("AES key length " + keyLen, e);
		}
	}

	public byte[] getKey() {
		return key;
	}

	public byte[] getIv() {
		return iv;
	}

	public CipherOutputStream getCipherOutputStream(OutputStream out) {
		return new CipherOutputStream(out, cipher);
	}
}
