/* Stand-in for the maker's AMR: a string identifier value class (not the real library). */
package com.nimbusds.openid.connect.sdk.claims;


import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Authentication Method Reference (AMR).
 */
public final class AMR extends Identifier {


	/**
	 * Creates a new Authentication Method Reference (AMR).
	 *
	 * @param value The identifier value. Must not be {@code null} or
	 *              blank.
	 */
	public AMR(final String value) {
		super(value);
	}
}
