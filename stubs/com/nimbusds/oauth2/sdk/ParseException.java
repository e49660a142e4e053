/* Stand-in for the maker's ParseException: a checked parse error (not the real library). */
package com.nimbusds.oauth2.sdk;


/**
 * Checked exception for a parse error.
 */
public class ParseException extends Exception {


	/**
	 * Creates a new parse exception.
	 *
	 * @param message The message.
	 */
	public ParseException(final String message) {
		super(message);
	}


	/**
	 * Creates a new parse exception.
	 *
	 * @param message The message.
	 * @param cause   The cause, {@code null} if none.
	 */
	public ParseException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
