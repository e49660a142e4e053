/* Stand-in for the maker's StoreException: an unchecked store error (not the real library). */
package com.nimbusds.common.store;


/**
 * Unchecked exception for a store error.
 */
public class StoreException extends RuntimeException {


	/**
	 * Creates a new store exception.
	 *
	 * @param message The message.
	 */
	public StoreException(final String message) {
		super(message);
	}


	/**
	 * Creates a new store exception.
	 *
	 * @param message The message.
	 * @param cause   The cause, {@code null} if none.
	 */
	public StoreException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
