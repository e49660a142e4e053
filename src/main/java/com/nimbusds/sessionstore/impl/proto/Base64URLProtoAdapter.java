package com.nimbusds.sessionstore.impl.proto;

import com.nimbusds.jose.util.Base64URL;

/**
 * Infinispan ProtoStream adapter for {@link Base64URL} objects, as their
 * encoded text.
 */
public class Base64URLProtoAdapter {
	
	
	/**
	 * Creates a Base64URL object from its encoded text.
	 *
	 * @param value The encoded text, {@code null} if none.
	 *
	 * @return The Base64URL object, {@code null} if none.
	 */
	public Base64URL create(final String value) {
		// Null passes through, so an absent field stays absent.
		return value != null ? new Base64URL(value) : null;
	}
	
	
	/**
	 * Returns the encoded text of a Base64URL object.
	 *
	 * @param base64URL The Base64URL object, {@code null} if none.
	 *
	 * @return The encoded text, {@code null} if none.
	 */
	public String getValue(final Base64URL base64URL) {
		// Returns the text that create accepts, so the two are inverses.
		return base64URL != null ? base64URL.toString() : null;
	}
}
