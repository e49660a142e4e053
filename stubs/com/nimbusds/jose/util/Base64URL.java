/* Stand-in for the maker's Base64URL: an unpadded base64url text value class on java.util.Base64 (not the real library). */
package com.nimbusds.jose.util;


import java.util.Base64;


/**
 * Base64URL-encoded text, without padding. The text is not validated on
 * construction.
 */
public final class Base64URL {


	/**
	 * The encoded text.
	 */
	private final String value;


	/**
	 * Creates a new Base64URL value from the specified encoded text.
	 *
	 * @param base64URL The Base64URL-encoded text. Must not be
	 *                  {@code null}.
	 */
	public Base64URL(final String base64URL) {

		if (base64URL == null) {
			throw new IllegalArgumentException("The Base64URL value must not be null");
		}
		value = base64URL;
	}


	/**
	 * Encodes the specified bytes, without padding.
	 *
	 * @param bytes The bytes to encode. Must not be {@code null}.
	 *
	 * @return The Base64URL value.
	 */
	public static Base64URL encode(final byte[] bytes) {
		return new Base64URL(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
	}


	/**
	 * Decodes this Base64URL value.
	 *
	 * @return The decoded bytes.
	 *
	 * @throws IllegalArgumentException If the text is not valid
	 *                                  Base64URL.
	 */
	public byte[] decode() {
		return Base64.getUrlDecoder().decode(value);
	}


	/**
	 * Returns the Base64URL-encoded text.
	 *
	 * @return The encoded text.
	 */
	@Override
	public String toString() {
		return value;
	}


	@Override
	public boolean equals(final Object object) {
		return object instanceof Base64URL && value.equals(((Base64URL) object).value);
	}


	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
