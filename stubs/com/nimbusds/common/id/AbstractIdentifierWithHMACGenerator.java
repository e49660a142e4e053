/* Stand-in for the maker's AbstractIdentifierWithHMACGenerator: the base of generators of identifiers with an appended HMAC-SHA256 (not the real library). */
package com.nimbusds.common.id;


import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.Identifier;

import java.security.MessageDigest;

import javax.crypto.SecretKey;


/**
 * The base of generators of identifiers in the form
 * {@code <base64url value>.<base64url HMAC-SHA256 of the value bytes>}.
 *
 * @param <T> The identifier type.
 */
public abstract class AbstractIdentifierWithHMACGenerator<T extends Identifier> {


	/**
	 * The HMAC key.
	 */
	private final SecretKey hmacKey;


	/**
	 * Creates a new generator.
	 *
	 * @param hmacKey The HMAC key. Must not be {@code null}.
	 */
	protected AbstractIdentifierWithHMACGenerator(final SecretKey hmacKey) {

		if (hmacKey == null) {
			throw new IllegalArgumentException("The HMAC key must not be null");
		}
		this.hmacKey = hmacKey;
	}


	/**
	 * Returns the HMAC key.
	 *
	 * @return The HMAC key.
	 */
	protected SecretKey getHMACKey() {
		return hmacKey;
	}


	/**
	 * Generates a new random identifier with an HMAC.
	 *
	 * @return The identifier.
	 */
	public abstract T generate();


	/**
	 * Applies the HMAC to the specified value.
	 *
	 * @param value The value. Must not be {@code null}.
	 *
	 * @return The identifier, {@code <value>.<hmac>}.
	 */
	public abstract T applyHMAC(final Base64URL value);


	/**
	 * Extracts the value part of the specified identifier, without
	 * checking the HMAC.
	 *
	 * @param identifier The identifier. Must not be {@code null}.
	 *
	 * @return The part before the first period, the whole identifier if
	 *         it has no period (legacy).
	 */
	public Base64URL extractValue(final T identifier) {

		String s = identifier.getValue();
		int dotPos = s.indexOf('.');
		return new Base64URL(dotPos < 0 ? s : s.substring(0, dotPos));
	}


	/**
	 * Checks the HMAC of the specified identifier and extracts its value
	 * part.
	 *
	 * @param identifier The identifier. Must not be {@code null}.
	 *
	 * @return The value part.
	 *
	 * @throws InvalidIdentifierException If the HMAC is missing or
	 *                                    doesn't match, or a part is not
	 *                                    valid base64url.
	 */
	public Base64URL validateAndExtractValue(final T identifier)
		throws InvalidIdentifierException {

		String s = identifier.getValue();
		int dotPos = s.indexOf('.');

		if (dotPos < 0) {
			throw new InvalidIdentifierException("Missing HMAC");
		}

		Base64URL value = new Base64URL(s.substring(0, dotPos));
		Base64URL hmac = new Base64URL(s.substring(dotPos + 1));

		final byte[] valueBytes;
		final byte[] hmacBytes;
		try {
			valueBytes = value.decode();
			hmacBytes = hmac.decode();
		} catch (IllegalArgumentException e) {
			throw new InvalidIdentifierException("Invalid base64url: " + e.getMessage());
		}


		byte[] expectedHMAC = IdentifierWithHMAC.computeHMAC(valueBytes, getHMACKey());

		if (! MessageDigest.isEqual(expectedHMAC, hmacBytes)) {
			throw new InvalidIdentifierException("Invalid HMAC");
		}

		return value;
	}
}
