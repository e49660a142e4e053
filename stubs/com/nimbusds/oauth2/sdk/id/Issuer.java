/* Stand-in for the maker's Issuer: a string identifier value class (not the real library). */
package com.nimbusds.oauth2.sdk.id;


/**
 * Issuer identifier.
 */
public final class Issuer extends Identifier {


	/**
	 * Creates a new issuer identifier.
	 *
	 * @param value The identifier value. Must not be {@code null} or
	 *              blank.
	 */
	public Issuer(final String value) {
		super(value);
	}
}
