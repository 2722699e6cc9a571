package trans;

/**
 * The Enum KexInitNameListID.
 */
@Deprecated
public enum KexInitNameListID {
	/**
	 * Order within each list is preference order, first most preferred.
	 */
	kex_algorithms(
			"diffie-hellman-group-exchange-sha256",
			"diffie-hellman-group16-sha512",
			"diffie-hellman-group14-sha256",
			"diffie-hellman-group-exchange-sha1",
			"diffie-hellman-group14-sha1",
			"diffie-hellman-group1-sha1"),
	server_host_key_algorithms(
			"rsa-sha2-256",
			"ssh-rsa"),
	encryption_algorithms_client_to_server(
			"aes128-ctr", "aes128-cbc"
			),
	encryption_algorithms_server_to_client(
			"aes128-ctr", "aes128-cbc"
			),
	mac_algorithms_client_to_server(
			"hmac-sha2-512",
			"hmac-sha2-256",
			"hmac-md5", "hmac-sha1"),
	mac_algorithms_server_to_client(
			"hmac-sha2-512",
			"hmac-sha2-256",
			"hmac-md5", "hmac-sha1"),
	compression_algorithms_client_to_server(
			"none"),
	compression_algorithms_server_to_client(
			"none"),
	/**
	 * A single empty name gives an empty list string.
	 */
	languages_client_to_server(""),
	languages_server_to_client("");
	
	/** The algorithms. */
	private String[] algorithms;

	/**
	 * Instantiates a new kex init name list id.
	 *
	 * @param algorithms the algorithms
	 */
	KexInitNameListID(String... algorithms) {
		this.algorithms = algorithms;
	}

	/**
	 * Gets the default client name list x.
	 *
	 * @return the default client name list x
	 */
	public String getDefaultClientNameListX() {
		String returnString = "";
		// A null or empty list yields "" rather than failing.
		if ((this.algorithms != null) && (this.algorithms.length != 0)) {
			StringBuilder sb = new StringBuilder();
			for (String alg : this.algorithms) {
				sb.append(alg + ",");
			}
			// Drops the trailing comma; "a","b" gives "a,b".
			sb.setLength(sb.length() - 1); // Remove last comma ','
			returnString = sb.toString();
		}

		return returnString;
	}
}
