/* Stand-in for the maker's SID: a session identifier value class (not the real library). */
package com.nimbusds.common.id;


import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Session identifier (SID). Normally {@code <value>.<hmac>}, a legacy SID
 * has no period.
 */
public final class SID extends Identifier {


	/**
	 * Creates a new session identifier.
	 *
	 * @param value The identifier value. Must not be {@code null}.
	 */
	public SID(final String value) {
		super(value);
	}
}
