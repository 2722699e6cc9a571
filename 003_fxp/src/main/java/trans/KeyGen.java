package trans;

import arch.MPInt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives the session keys from the shared secret K, the exchange hash H and the session ID
 * (RFC 4253 section 7.2): HASH(K || H || letter || session_id), extended by
 * HASH(K || H || key so far) until it is long enough.
 */
public class KeyGen {
	private final String hashName;
	private final byte[] K;
	private final byte[] H;
	private final byte[] sessionID;

	public KeyGen(String hashName, MPInt sharedSecret, byte[] H, byte[] sessionID) {
		this.hashName = hashName;
		this.K = sharedSecret.toByteArray();
		this.H = H;
		this.sessionID = sessionID;
	}

	public byte[] getKey(char letter, int length) throws IOException {
		try {
			MessageDigest md = MessageDigest.getInstance(hashName);
			md.update(K);
			md.update(H);
			// Only the low byte of the char is hashed; the key letters 'A' to 'F' are one ASCII
			// byte each.
			md.update((byte) letter);
			md.update(sessionID);
			ByteArrayOutputStream key = new ByteArrayOutputStream();
			// digest() also resets md, so each round below starts a fresh hash.
			key.write(md.digest());
			while (key.size() < length) {
				md.update(K);
				md.update(H);
				// Hashes all key bytes so far, not only the last block: a 20-byte hash and a
				// 32-byte key take two rounds.
				md.update(key.toByteArray());
				key.write(md.digest());
			}
			byte[] result = new byte[length];
			// Truncates to length; a length of 0 still hashes once and returns an empty array.
			System.arraycopy(key.toByteArray(), 0, result, 0, length);
			return result;
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e.getMessage());
		}
	}
}
