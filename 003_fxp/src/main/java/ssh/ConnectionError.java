/*
 * Each constant fixes the DisconnectRC and the text for one failure, and getReturnCode and
 * getMessage read them back; the constants carry no other state.
 */
package ssh;

import trans.DisconnectRC;

/**
 * Why a connection is given up, with the reason code sent to the server and the message thrown.
 */
public enum ConnectionError {
	INCOMPATIBLE_VERSION(DisconnectRC.PROTOCOL_VERSION_NOT_SUPPORTED, "Incompatible protocol version"),
	UNEXPECTED_RESPONSE(DisconnectRC.PROTOCOL_ERROR, "Unexpected response"),
	UNEXPECTED_ERROR(DisconnectRC.BY_APPLICATION, "Unexpected error"),
	/**
	 * Most negotiation and algorithm failures share KEY_EXCHANGE_FAILED, so the reason code alone
	 * does not tell them apart; only the message text does.
	 */
	INVALID_CRYPTO_PARMS(DisconnectRC.KEY_EXCHANGE_FAILED, "Invalid cryptographic parameters"),
	INVALID_SIGNATURE(DisconnectRC.HOST_KEY_NOT_VERIFIABLE, "Invalid host key signature"),
	UNSUPPORTED_SIG_ALGORITHM(DisconnectRC.KEY_EXCHANGE_FAILED, "Unsupported signature algorithm"),
	UNSUPPORTED_HASH_ALGORITHM(DisconnectRC.KEY_EXCHANGE_FAILED, "Unsupported hash algorithm"),
	UNKNOWN_ALGORITHM(DisconnectRC.KEY_EXCHANGE_FAILED, "Unknown key exchange algorithm"),
	UNSUPPORTED_CIPHER_ALGORITHM(DisconnectRC.KEY_EXCHANGE_FAILED, "Unsupported cipher algorithm"),
	/**
	 * An unsupported MAC algorithm reports MAC_ERROR, while finding no common MAC algorithm,
	 * below, reports KEY_EXCHANGE_FAILED.
	 */
	UNSUPPORTED_MAC_ALGORITHM(DisconnectRC.MAC_ERROR, "Unsupported MAC algorithm"),
	NO_KEX_ALGORITHM(DisconnectRC.KEY_EXCHANGE_FAILED, "No common key exchange algorithm"),
	NO_ENCRYTPION_ALGORITHM(DisconnectRC.KEY_EXCHANGE_FAILED, "No common encryption algorithm"),
	NO_MAC_ALGORITHM(DisconnectRC.KEY_EXCHANGE_FAILED, "No common MAC algorithm");

	private final DisconnectRC returnCode;
	private final String message;

	private ConnectionError(DisconnectRC returnCode, String message) {
		this.returnCode = returnCode;
		this.message = message;
	}

	public DisconnectRC getReturnCode() {
		return returnCode;
	}

	public String getMessage() {
		return message;
	}
}
