/* Stand-in for the maker's Subject: a string identifier value class (not the real library). */
package com.nimbusds.oauth2.sdk.id;


/**
 * Subject (end-user) identifier.
 */
public final class Subject extends Identifier {


	/**
	 * Creates a new subject (end-user) identifier.
	 *
	 * @param value The identifier value. Must not be {@code null} or
	 *              blank.
	 */
	public Subject(final String value) {
		super(value);
	}
}
