/* Stand-in for the maker's JOSEException: a checked key handling error (not the real library). */
package com.nimbusds.jose;


/**
 * Checked exception for a JSON Web Key (JWK) or other JOSE error.
 */
public class JOSEException extends Exception {


	/**
	 * Creates a new JOSE exception.
	 *
	 * @param message The message.
	 */
	public JOSEException(final String message) {
		// Unlike the real JOSEException, this stub has no constructor that takes a cause.
		super(message);
	}
}
