/* Stand-in for the maker's TenantUnavailableException: a checked error for a tenant that can't be resolved (not the real library). */
package com.nimbusds.tenants.manager;


/**
 * Checked exception for a tenant that is unknown or can't be resolved.
 */
public class TenantUnavailableException extends Exception {


	/**
	 * Creates a new tenant unavailable exception.
	 *
	 * @param message The message.
	 */
	public TenantUnavailableException(final String message) {
		super(message);
	}
}
