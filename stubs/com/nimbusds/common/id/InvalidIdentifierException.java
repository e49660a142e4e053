/* Stand-in for the maker's InvalidIdentifierException: a checked error for an identifier with a missing or bad HMAC (not the real library). */
package com.nimbusds.common.id;


/**
 * Checked exception for an invalid identifier, such as one with a missing
 * or bad HMAC.
 */
public class InvalidIdentifierException extends Exception {


	/**
	 * Creates a new invalid identifier exception.
	 *
	 * @param message The message.
	 */
	public InvalidIdentifierException(final String message) {
		super(message);
	}
}
