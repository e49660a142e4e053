/* Stand-in for the maker's JWKMatcher: JSON Web Key matching on type, use, ID and size (not the real library). */
package com.nimbusds.jose.jwk;


import java.util.Objects;


/**
 * JSON Web Key (JWK) matcher. A key matches if it meets every criterion
 * that is set; unset criteria match any key.
 */
public final class JWKMatcher {


	/**
	 * The required key type, {@code null} if any.
	 */
	private final KeyType keyType;


	/**
	 * The required key use, {@code null} if any.
	 */
	private final KeyUse keyUse;


	/**
	 * The required key ID, {@code null} if any.
	 */
	private final String keyID;


	/**
	 * The required key size in bits, zero if any.
	 */
	private final int keySize;


	/**
	 * Builder of JWK matchers.
	 */
	public static class Builder {


		/**
		 * The required key type, {@code null} if any.
		 */
		private KeyType keyType;


		/**
		 * The required key use, {@code null} if any.
		 */
		private KeyUse keyUse;


		/**
		 * The required key ID, {@code null} if any.
		 */
		private String keyID;


		/**
		 * The required key size in bits, zero if any.
		 */
		private int keySize;


		/**
		 * Sets the required key type.
		 *
		 * @param keyType The key type, {@code null} if any.
		 *
		 * @return This builder.
		 */
		public Builder keyType(final KeyType keyType) {
			this.keyType = keyType;
			return this;
		}


		/**
		 * Sets the required key use.
		 *
		 * @param keyUse The key use, {@code null} if any.
		 *
		 * @return This builder.
		 */
		public Builder keyUse(final KeyUse keyUse) {
			this.keyUse = keyUse;
			return this;
		}


		/**
		 * Sets the required key ID.
		 *
		 * @param keyID The key ID, {@code null} if any.
		 *
		 * @return This builder.
		 */
		public Builder keyID(final String keyID) {
			this.keyID = keyID;
			return this;
		}


		/**
		 * Sets the required key size.
		 *
		 * @param keySizeBits The key size in bits, zero if any.
		 *
		 * @return This builder.
		 */
		public Builder keySize(final int keySizeBits) {
			this.keySize = keySizeBits;
			return this;
		}


		/**
		 * Builds a new JWK matcher.
		 *
		 * @return The JWK matcher.
		 */
		public JWKMatcher build() {
			return new JWKMatcher(keyType, keyUse, keyID, keySize);
		}
	}


	/**
	 * Creates a new JWK matcher.
	 *
	 * @param keyType The required key type, {@code null} if any.
	 * @param keyUse  The required key use, {@code null} if any.
	 * @param keyID   The required key ID, {@code null} if any.
	 * @param keySize The required key size in bits, zero if any.
	 */
	private JWKMatcher(final KeyType keyType, final KeyUse keyUse, final String keyID, final int keySize) {
		this.keyType = keyType;
		this.keyUse = keyUse;
		this.keyID = keyID;
		this.keySize = keySize;
	}


	/**
	 * Returns {@code true} if the specified key meets every set
	 * criterion.
	 *
	 * @param key The key. Must not be {@code null}.
	 *
	 * @return {@code true} if the key matches.
	 */
	public boolean matches(final JWK key) {

		if (keyType != null && ! keyType.equals(key.getKeyType())) {
			return false;
		}
		if (keyUse != null && ! keyUse.equals(key.getKeyUse())) {
			return false;
		}
		if (keyID != null && ! Objects.equals(keyID, key.getKeyID())) {
			return false;
		}
		return keySize <= 0 || keySize == key.size();
	}
}
