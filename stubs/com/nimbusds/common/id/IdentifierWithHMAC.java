/* Stand-in for the maker's IdentifierWithHMAC: an identifier value with an appended HMAC-SHA256, both base64url (not the real library). */
package com.nimbusds.common.id;


import com.nimbusds.jose.util.Base64URL;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.SecretKey;


/**
 * Identifier with an appended HMAC, in the form
 * {@code <base64url value>.<base64url HMAC-SHA256 of the value bytes>}.
 */
public final class IdentifierWithHMAC {


	/**
	 * The byte length of generated values (128 bits).
	 */
	private static final int GENERATED_VALUE_BYTE_LENGTH = 16;


	/**
	 * The secure random generator.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();


	/**
	 * The value bytes.
	 */
	private final byte[] value;


	/**
	 * The HMAC of the value bytes.
	 */
	private final byte[] hmac;


	/**
	 * Creates a new identifier with a random 128-bit value.
	 *
	 * @param hmacKey The HMAC key. Must not be {@code null}.
	 */
	public IdentifierWithHMAC(final SecretKey hmacKey) {
		this(randomValue(), hmacKey);
	}


	/**
	 * Creates a new identifier with the specified value.
	 *
	 * @param value   The value bytes. Must not be {@code null}.
	 * @param hmacKey The HMAC key. Must not be {@code null}.
	 */
	public IdentifierWithHMAC(final byte[] value, final SecretKey hmacKey) {

		if (value == null) {
			throw new IllegalArgumentException("The value must not be null");
		}
		this.value = value.clone();
		hmac = computeHMAC(this.value, hmacKey);
	}


	/**
	 * Returns the identifier string.
	 *
	 * @return {@code <base64url value>.<base64url HMAC>}.
	 */
	@Override
	public String toString() {
		return Base64URL.encode(value) + "." + Base64URL.encode(hmac);
	}


	/**
	 * Returns a random value.
	 */
	private static byte[] randomValue() {

		byte[] bytes = new byte[GENERATED_VALUE_BYTE_LENGTH];
		SECURE_RANDOM.nextBytes(bytes);
		return bytes;
	}


	/**
	 * Computes the HMAC-SHA256 of the specified bytes.
	 *
	 * @param bytes   The bytes. Must not be {@code null}.
	 * @param hmacKey The HMAC key. Must not be {@code null}.
	 *
	 * @return The HMAC.
	 *
	 * @throws IllegalArgumentException If the key is not usable for
	 *                                  HMAC-SHA256.
	 */
	static byte[] computeHMAC(final byte[] bytes, final SecretKey hmacKey) {

		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(hmacKey);
			return mac.doFinal(bytes);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("HMAC-SHA256 not supported: " + e.getMessage(), e);
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException("Invalid HMAC key: " + e.getMessage(), e);
		}
	}
}
