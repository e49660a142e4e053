/* Stand-in for the maker's JWK: the base of JSON Web Keys, with what key matching reads (not the real library). */
package com.nimbusds.jose.jwk;


/**
 * The base class of JSON Web Keys (JWK).
 */
public abstract class JWK {


	/**
	 * The key type.
	 */
	private final KeyType kty;


	/**
	 * The key use, {@code null} if not specified.
	 */
	private final KeyUse use;


	/**
	 * The key ID, {@code null} if not specified.
	 */
	private final String kid;


	/**
	 * Creates a new JSON Web Key.
	 *
	 * @param kty The key type. Must not be {@code null}.
	 * @param use The key use, {@code null} if not specified.
	 * @param kid The key ID, {@code null} if not specified.
	 */
	protected JWK(final KeyType kty, final KeyUse use, final String kid) {

		if (kty == null) {
			throw new IllegalArgumentException("The key type must not be null");
		}
		this.kty = kty;
		this.use = use;
		this.kid = kid;
	}


	/**
	 * Returns the key type.
	 *
	 * @return The key type.
	 */
	public KeyType getKeyType() {
		return kty;
	}


	/**
	 * Returns the key use.
	 *
	 * @return The key use, {@code null} if not specified.
	 */
	public KeyUse getKeyUse() {
		return use;
	}


	/**
	 * Returns the key ID.
	 *
	 * @return The key ID, {@code null} if not specified.
	 */
	public String getKeyID() {
		return kid;
	}


	/**
	 * Returns the key size.
	 *
	 * @return The key size in bits.
	 */
	public abstract int size();
}
