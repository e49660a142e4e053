/* Stand-in for the maker's KeyType: the JSON Web Key "kty" value class (not the real library). */
package com.nimbusds.jose.jwk;


/**
 * JSON Web Key (JWK) type, the {@code kty} parameter.
 */
public final class KeyType {


	/**
	 * Octet sequence, for symmetric keys ({@code oct}).
	 */
	public static final KeyType OCT = new KeyType("oct");


	/**
	 * The key type value.
	 */
	private final String value;


	/**
	 * Creates a new key type.
	 *
	 * @param value The key type value. Must not be {@code null}.
	 */
	private KeyType(final String value) {
		this.value = value;
	}


	/**
	 * Returns the key type value.
	 *
	 * @return The key type value, e.g. {@code oct}.
	 */
	@Override
	public String toString() {
		return value;
	}


	@Override
	public boolean equals(final Object object) {
		return object instanceof KeyType && value.equals(((KeyType) object).value);
	}
}
