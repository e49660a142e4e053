/* Stand-in for the maker's ConfigurationException: an unchecked configuration error (not the real library). */
package com.nimbusds.common.config;


/**
 * Unchecked exception for an invalid or missing configuration.
 */
public class ConfigurationException extends RuntimeException {


	/**
	 * Creates a new configuration exception.
	 *
	 * @param message The message.
	 */
	public ConfigurationException(final String message) {
		super(message);
	}


	/**
	 * Creates a new configuration exception.
	 *
	 * @param message The message.
	 * @param cause   The cause, {@code null} if none.
	 */
	public ConfigurationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
