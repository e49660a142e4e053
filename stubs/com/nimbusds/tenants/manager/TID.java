/* Stand-in for the maker's TID: a tenant identifier value class (not the real library). */
package com.nimbusds.tenants.manager;


import com.nimbusds.oauth2.sdk.id.Identifier;


/**
 * Tenant identifier (TID).
 */
public final class TID extends Identifier {


	/**
	 * Creates a new tenant identifier.
	 *
	 * @param value The identifier value. Must not be {@code null} or
	 *              blank.
	 */
	public TID(final String value) {
		super(value);
	}
}
