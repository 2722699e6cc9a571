/*
 * Holds one constant per SSH key exchange name-list, each listing SSHAlgorithm values in
 * preference order, and turns a constant's list into the comma-separated text sent by the client.
 */
package trans;

import ssh.SSHAlgorithm;

import static ssh.SSHAlgorithm.*;

public enum KeyExchangeNameList {
	
	kex_algorithms(
			KEYEXCHANGE_DIFFIEHELLMAN_SHA256,
			KEYEXCHANGE_DIFFIEHELLMAN_GROUP16_SHA512,
			KEYEXCHANGE_DIFFIEHELLMAN_GROUP14_SHA256,
			KEYEXCHANGE_DIFFIEHELLMAN_GROUP14_SHA1,
			KEYEXCHANGE_DIFFIEHELLMAN_GROUP1_SHA1),
	server_host_key_algorithms(
			SIGNATURE_RSA_SHA2_512,
			SIGNATURE_RSA_SHA2_256,
			SIGNATURE_SSH_RSA),
	encryption_algorithms_client_to_server(
			CIPHER_AES256_CTR,
			CIPHER_AES192_CTR,
			CIPHER_AES128_CTR),
	encryption_algorithms_server_to_client(
			CIPHER_AES256_CTR,
			CIPHER_AES192_CTR,
			CIPHER_AES128_CTR),
	mac_algorithms_client_to_server(
			MAC_HMAC_SHA512,
			MAC_HMAC_SHA256,
			MAC_HMAC_MD5,
			MAC_HMAC_SHA1 ),
	mac_algorithms_server_to_client(
			MAC_HMAC_SHA512,
			MAC_HMAC_SHA256,
			MAC_HMAC_MD5,
			MAC_HMAC_SHA1 ),
	compression_algorithms_client_to_server(
			COMPRESSION_NONE),
	compression_algorithms_server_to_client(
			COMPRESSION_NONE),
	languages_client_to_server(),
	languages_server_to_client()
	;
	
	private SSHAlgorithm[] algorithms;

	private KeyExchangeNameList(SSHAlgorithm... algs) {
		this.algorithms = algs;
	}

	/**
	 * Algorithms whose isAvailable() is false are left out, and a comma goes only between kept
	 * names. For example, if only the AES256 and AES128 ciphers are available, the result is their
	 * two SSH names joined by one comma. The language lists have no algorithms, so they give "".
	 */
	public String getDefaultClientNameList() {
		if (algorithms == null || algorithms.length == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (SSHAlgorithm a : algorithms) {
			if (a.isAvailable()) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(a.getSSHName());
			}
		}
		return sb.toString();
	}

}
