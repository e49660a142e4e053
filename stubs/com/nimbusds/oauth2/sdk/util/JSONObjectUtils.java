/* Stand-in for the maker's JSONObjectUtils: typed JSON object member getters and parsing on json-smart (not the real library). */
package com.nimbusds.oauth2.sdk.util;


import com.nimbusds.oauth2.sdk.ParseException;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;


/**
 * JSON object utilities. Each getter throws a {@link ParseException} if the
 * member is missing, {@code null} or of another type.
 */
public final class JSONObjectUtils {


	/**
	 * Returns {@code true} if the JSON object has the specified member.
	 *
	 * @param o   The JSON object, may be {@code null}.
	 * @param key The member name.
	 *
	 * @return {@code true} if the member is present.
	 */
	public static boolean containsKey(final JSONObject o, final String key) {
		return o != null && o.containsKey(key);
	}


	/**
	 * Gets a string member.
	 *
	 * @param o   The JSON object. Must not be {@code null}.
	 * @param key The member name.
	 *
	 * @return The string value.
	 *
	 * @throws ParseException If the member is missing or not a string.
	 */
	public static String getString(final JSONObject o, final String key)
		throws ParseException {

		return getTyped(o, key, String.class, "string");
	}


	/**
	 * Gets a number member as a long.
	 *
	 * @param o   The JSON object. Must not be {@code null}.
	 * @param key The member name.
	 *
	 * @return The long value.
	 *
	 * @throws ParseException If the member is missing or not a number.
	 */
	public static long getLong(final JSONObject o, final String key)
		throws ParseException {

		return getTyped(o, key, Number.class, "number").longValue();
	}


	/**
	 * Gets a boolean member.
	 *
	 * @param o   The JSON object. Must not be {@code null}.
	 * @param key The member name.
	 *
	 * @return The boolean value.
	 *
	 * @throws ParseException If the member is missing or not a boolean.
	 */
	public static boolean getBoolean(final JSONObject o, final String key)
		throws ParseException {

		return getTyped(o, key, Boolean.class, "boolean");
	}


	/**
	 * Gets a JSON object member.
	 *
	 * @param o   The JSON object. Must not be {@code null}.
	 * @param key The member name.
	 *
	 * @return The JSON object value.
	 *
	 * @throws ParseException If the member is missing or not a JSON
	 *                        object.
	 */
	public static JSONObject getJSONObject(final JSONObject o, final String key)
		throws ParseException {

		return getTyped(o, key, JSONObject.class, "JSON object");
	}


	/**
	 * Gets a string array member as a list, in array order.
	 *
	 * @param o   The JSON object. Must not be {@code null}.
	 * @param key The member name.
	 *
	 * @return The string list.
	 *
	 * @throws ParseException If the member is missing, not an array or
	 *                        has an element that is not a string.
	 */
	public static List<String> getStringList(final JSONObject o, final String key)
		throws ParseException {

		List<?> array = getTyped(o, key, List.class, "array");

		List<String> strings = new ArrayList<>(array.size());

		for (Object element: array) {
			if (! (element instanceof String)) {
				throw new ParseException("Unexpected type of JSON object member " + key + ": The array elements must be strings");
			}
			strings.add((String) element);
		}

		return strings;
	}


	/**
	 * Gets a string array member, in array order.
	 *
	 * @param o   The JSON object. Must not be {@code null}.
	 * @param key The member name.
	 *
	 * @return The string array.
	 *
	 * @throws ParseException If the member is missing, not an array or
	 *                        has an element that is not a string.
	 */
	public static String[] getStringArray(final JSONObject o, final String key)
		throws ParseException {

		return getStringList(o, key).toArray(new String[0]);
	}


	/**
	 * Parses a JSON object. Integer numbers are returned as {@link Long}.
	 *
	 * @param s The JSON object string. Must not be {@code null}.
	 *
	 * @return The JSON object.
	 *
	 * @throws ParseException If the string is not valid JSON or not a
	 *                        JSON object.
	 */
	public static JSONObject parse(final String s)
		throws ParseException {

		if (s == null) {
			throw new ParseException("The JSON object string must not be null");
		}

		final Object o;
		try {
			// Strict RFC 4627 parsing, with integers kept as Long
			o = new JSONParser(JSONParser.MODE_RFC4627 & ~JSONParser.USE_INTEGER_STORAGE).parse(s);
		} catch (net.minidev.json.parser.ParseException | RuntimeException e) {
			throw new ParseException("Invalid JSON: " + e.getMessage(), e);
		}

		if (! (o instanceof JSONObject)) {
			throw new ParseException("The JSON entity is not an object");
		}

		return (JSONObject) o;
	}


	/**
	 * Gets a member of the specified type.
	 */
	private static <T> T getTyped(final JSONObject o, final String key, final Class<T> type, final String typeName)
		throws ParseException {

		if (o == null) {
			throw new ParseException("Missing JSON object");
		}

		Object value = o.get(key);

		if (value == null) {
			throw new ParseException("Missing JSON object member with key " + key);
		}

		if (! type.isInstance(value)) {
			throw new ParseException("Unexpected type of JSON object member " + key + ": Must be a " + typeName);
		}

		return type.cast(value);
	}


	/**
	 * Prevents instantiation.
	 */
	private JSONObjectUtils() {
	}
}
