package com.ibm.de.komle.cm.conf.crypto;

import com.ibm.de.komle.cm.konnektor.Konnektor;
import com.ibm.de.komle.cm.konnektor.KonnektorException;
import com.ibm.de.komle.cm.konnektor.data.Card;
import com.ibm.de.komle.cm.logger.FehlerLogger;

import java.util.Base64;
import java.util.List;

/**
 * class that is de-/encrypting secrets by usage of an intermediary SMC(B) card
 */
public class CardEncryptor {
	/**
	 * Obtained once in the constructor and shared by every encrypt and decrypt call made on this
	 * instance.
	 */
	private Konnektor		konnektor	= null;
	/**
	 * Card list cache, filled lazily by getAllCards; it is refetched only while it is null or
	 * empty, so a card plugged in later is not seen by this instance.
	 */
	private List<Card>		allCards	= null;

	/**
	 * creating a new card encryption helper, initializing a konnektor connection using class {@link Konnektor}.
	 * A card handle needs to be provided later within the de-/encryption methods.
	 * 
	 * @throws Exception
	 *             - signaling an error during the process of obtaining a {@link Konnektor} instance
	 */
	public CardEncryptor() throws Exception {
		konnektor = Konnektor.getInstance();
	}

	/**
	 * encrypting a string with a card that is identified by an ICCSN provided within the passed {@link CryptoCardContext} object.
	 * It is the responsibility of the caller to provide a correct mapping of ICCSN value to context values (MANDANT, CLIENTSYSTEM etc.)
	 * 
	 * @param ctx
	 *            - invocation parameters
	 * @param message
	 *            - the to be encrypted message
	 * @return a string representation of the encrypted message
	 * @throws KonnektorException
	 *             - signaling an error during the de-/encrypting process
	 */
	public String encrypt(CryptoCardContext ctx, String message) throws KonnektorException {
		try {
			// Uses the platform default charset, and decrypt rebuilds the string with the same
			// default, so both sides must run with matching charsets for a round trip to return
			// the original text.
			byte[] msg = message.getBytes();
			String cardHandle = getCardHandle(ctx);
			byte[] crypted = konnektor.encryptMessageWithCardhandle(null, ctx.getClientsystemId(), ctx.getMandantId(),
					ctx.getWorkplaceId(), ctx.getUserId(), cardHandle, msg);
			// The ciphertext is Base64 encoded so it can be stored as a string; decrypt reverses
			// this step before calling the konnektor.
			String result = Base64.getEncoder().encodeToString(crypted);
			return result;
		} catch (KonnektorException e) {
			FehlerLogger.writeFehlerLog(null, "failed to encrypt secret: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * decrypting a string with a card that is identified by an ICCSN provided within the passed {@link CryptoCardContext} object.
	 * It is the responsibility of the caller to provide a correct mapping of ICCSN value to context values (MANDANT, CLIENTSYSTEM etc.)
	 * 
	 * @param ctx
	 *            - invocation parameters
	 * @param encryptedMessage
	 *            - the to be decrypted message
	 * @return a string representation of the unencrypted message
	 * @throws KonnektorException
	 *             - signaling an error during the de-/encrypting process
	 */
	public String decrypt(CryptoCardContext ctx, String encryptedMessage) throws KonnektorException {
		try {
			// A malformed Base64 input throws IllegalArgumentException here, which is not caught
			// below and so is not logged.
			byte[] msg = Base64.getDecoder().decode(encryptedMessage);
			String cardHandle = getCardHandle(ctx);
			// The argument order differs from encryptMessageWithCardhandle: the card handle comes
			// first and userId precedes workplaceId.
			byte[] crypted = konnektor.decryptMessage(null, cardHandle, ctx.getClientsystemId(), ctx.getMandantId(),
					ctx.getUserId(), ctx.getWorkplaceId(), msg);
			String result = new String(crypted);
			return result;
		} catch (KonnektorException e) {
			FehlerLogger.writeFehlerLog(null, "failed to decrypt secret: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * fetching the handle of an available SMC or HBA card using an "alternative" hardware identification string
	 * maintained by the TI
	 * 
	 * @param ctx
	 *            - the calling context, containing the card's ICCSN value (hardware identification)
	 * @return a SAK ("card handle"), represented by a string value, for further SMC or HBA interaction
	 * @throws KonnektorException
	 *             - in case of a communication errors with the local Kon-L connector
	 */
	private String getCardHandle(CryptoCardContext ctx) throws KonnektorException {
		String cardHandle = null;
		List<Card> cards = getAllCards(ctx);
		if (cards.size() > 0) {
			FehlerLogger.writeFehlerLogInfo("",
					"inspecting " + cards.size() + " cards to get handle for ICCSN '" + ctx.getIccsn() + "'");
			for (Card c : cards) {
				try {
					FehlerLogger.writeFehlerLogInfo(null, "this card has ICCSN '" + c.iccsn + "'");
					// A card whose iccsn is null makes equals throw NullPointerException, which
					// the KonnektorException handler does not catch.
					if (!c.iccsn.equals(ctx.getIccsn())) {
						FehlerLogger.writeFehlerLogInfo(null, "ICCSN does not match, try next one!");
						continue;
					}
					FehlerLogger.writeFehlerLogInfo(null, "ICCSN matches! Try to use this card");
					String pinType = "PIN.SMC";
					// Cards with type prefix "hb" or "zod" (case insensitive) use the cardholder
					// PIN; every other type uses the SMC PIN.
					if (c.type.toLowerCase().startsWith("hb") || c.type.toLowerCase().startsWith("zod")) {
						pinType = "PIN.CH";
					}
					// Set before the PIN checks so the catch below can reset it; a handle survives
					// the loop only when a break is reached.
					cardHandle = c.handle;
					String status = konnektor.getPINStatus(null, cardHandle, ctx.getClientsystemId(), ctx.getMandantId(),
							ctx.getUserId(), ctx.getWorkplaceId(), pinType);
					if (status.equals("BLOCKED")) {
						throw new KonnektorException(
								"card ('" + c.iccsn + "') is not usable, PinStatus == BLOCKED", null, null);
					} else {
						if (!status.equals("VERIFIED")) {
							boolean more = true;
							// Repeats verification as long as the konnektor answers REJECTED, with
							// no retry limit; any other answer ends the loop.
							while (more) {
								status = konnektor.verifyPIN(null, cardHandle, ctx.getClientsystemId(),
										ctx.getMandantId(), ctx.getUserId(), ctx.getWorkplaceId(), pinType);
								if (!status.equals("REJECTED")) {
									more = false;
								}
							}
							if (!status.equals("OK")) {
								throw new KonnektorException(
										"card ('" + c.iccsn + "') is not usable, PinStatus != OK", null, null);
							} else {
								FehlerLogger.writeFehlerLogInfo(null, "card ('" + c.iccsn + "') has PinStatus 'OK'");
								break;
							}
						} else {
							FehlerLogger.writeFehlerLogInfo(null,
									"card ('" + c.iccsn + "') has PinStatus 'VERIFIED'");
							break;
						}
					}
				} catch (KonnektorException e) {
					FehlerLogger.writeFehlerLog(null, "card ('" + c.iccsn + "') is not usable: " + e.getMessage());
					cardHandle = null;
				}
			}
			// check results
			if (cardHandle == null) {
				throw new KonnektorException("couldn't find any usable card handle for '" + ctx.getIccsn() + "'!",
						null, null);
			}
			return cardHandle;
		} else {
			throw new KonnektorException("no usable card provided", null, null);
		}
	}

	/**
	 * requesting all available cards
	 * 
	 * @param ctx
	 *            - the calling context {@link CryptoCardContext}
	 * @return a list of {@link Card} objects representing all available cards
	 * @throws KonnektorException
	 *             - signaling an error during the de-/encrypting process
	 */
	private List<Card> getAllCards(CryptoCardContext ctx) throws KonnektorException {
		// Both null and empty trigger a refetch, so an empty answer is never cached.
		if (allCards == null || allCards.isEmpty()) {
			allCards = konnektor.getAllHbaSmcbCards(null, ctx.getClientsystemId(), ctx.getMandantId(), ctx.getUserId(),
					ctx.getWorkplaceId());
			FehlerLogger.writeFehlerLogInfo(null,
					"found " + allCards.size() + " potential cards for encryption/decryption");
		}
		if (allCards == null || allCards.isEmpty()) {
			throw new KonnektorException("no cards provided", null, null);
		} else {
			return allCards;
		}
	}

}
