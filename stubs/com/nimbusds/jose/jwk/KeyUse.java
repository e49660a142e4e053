/* Stand-in for the maker's KeyUse: the JSON Web Key "use" value class (not the real library). */
package com.nimbusds.jose.jwk;


/**
 * JSON Web Key (JWK) use, the {@code use} parameter.
 */
public final class KeyUse {


	/**
	 * Signature ({@code sig}).
	 */
	public static final KeyUse SIGNATURE = new KeyUse("sig");


	/**
	 * The key use identifier.
	 */
	private final String identifier;


	/**
	 * Creates a new key use.
	 *
	 * @param identifier The key use identifier. Must not be
	 *                   {@code null}.
	 */
	KeyUse(final String identifier) {
		this.identifier = identifier;
	}


	/**
	 * Returns the key use identifier.
	 *
	 * @return The key use identifier, e.g. {@code sig}.
	 */
	public String identifier() {
		return identifier;
	}

	@Override
	public boolean equals(final Object object) {
		return object instanceof KeyUse && identifier.equals(((KeyUse) object).identifier);
	}
}
