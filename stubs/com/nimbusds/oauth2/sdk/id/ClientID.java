/* Stand-in for the maker's ClientID: a string identifier value class (not the real library). */
package com.nimbusds.oauth2.sdk.id;


/**
 * Client identifier.
 */
public final class ClientID extends Identifier {


	/**
	 * Creates a new client identifier.
	 *
	 * @param value The identifier value. Must not be {@code null} or
	 *              blank.
	 */
	public ClientID(final String value) {
		super(value);
	}
}
