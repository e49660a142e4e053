/* Stand-in for the maker's ACR: a string identifier value class (not the real library). */
package com.nimbusds.openid.connect.sdk.claims;


import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Authentication Context Class Reference (ACR).
 */
public final class ACR extends Identifier {


	/**
	 * Creates a new Authentication Context Class Reference (ACR).
	 *
	 * @param value The identifier value. Must not be {@code null} or
	 *              blank.
	 */
	public ACR(final String value) {
		super(value);
	}
}
