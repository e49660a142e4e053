/* Stand-in for the maker's Identifier: the base of the string identifier value classes (not the real library). */
package com.nimbusds.oauth2.sdk.id;


import net.minidev.json.JSONAware;
import net.minidev.json.JSONValue;


/**
 * The base class of string identifiers. Two identifiers are equal if they
 * are of the same class and have the same value.
 */
public abstract class Identifier implements JSONAware {


	/**
	 * The identifier value.
	 */
	private final String value;


	/**
	 * Creates a new identifier.
	 *
	 * @param value The identifier value. Must not be {@code null} or
	 *              blank.
	 */
	protected Identifier(final String value) {

		if (value == null || value.trim().isEmpty()) {
			throw new IllegalArgumentException("The identifier value must not be null or blank");
		}
		this.value = value;
	}


	/**
	 * Returns the identifier value.
	 *
	 * @return The identifier value.
	 */
	public String getValue() {
		return value;
	}


	/**
	 * Returns the identifier value as a quoted and escaped JSON string.
	 *
	 * @return The JSON string.
	 */
	@Override
	public String toJSONString() {
		return JSONValue.toJSONString(value);
	}


	/**
	 * Returns the identifier value.
	 *
	 * @return The identifier value.
	 */
	@Override
	public String toString() {
		return value;
	}


	@Override
	public boolean equals(final Object object) {

		return object != null
			&& object.getClass() == getClass()
			&& value.equals(((Identifier) object).value);
	}


	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
