/* Stand-in for the maker's JSONArrayUtils: JSON array parsing on json-smart (not the real library). */
package com.nimbusds.oauth2.sdk.util;


import com.nimbusds.oauth2.sdk.ParseException;

import net.minidev.json.JSONArray;
import net.minidev.json.parser.JSONParser;


/**
 * JSON array utilities.
 */
public final class JSONArrayUtils {


	/**
	 * Parses a JSON array. Integer numbers are returned as {@link Long}.
	 *
	 * @param s The JSON array string. Must not be {@code null}.
	 *
	 * @return The JSON array.
	 *
	 * @throws ParseException If the string is not valid JSON or not a
	 *                        JSON array.
	 */
	public static JSONArray parse(final String s)
		throws ParseException {

		if (s == null) {
			throw new ParseException("The JSON array string must not be null");
		}

		final Object o;
		try {
			// Strict RFC 4627 parsing, with integers kept as Long
			o = new JSONParser(JSONParser.MODE_RFC4627 & ~JSONParser.USE_INTEGER_STORAGE).parse(s);
		} catch (net.minidev.json.parser.ParseException | RuntimeException e) {
			throw new ParseException("Invalid JSON: " + e.getMessage(), e);
		}

		if (! (o instanceof JSONArray)) {
			throw new ParseException("The JSON entity is not an array");
		}

		return (JSONArray) o;
	}


	/**
	 * Prevents instantiation.
	 */
	private JSONArrayUtils() {
	}
}
