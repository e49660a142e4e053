package com.nimbusds.sessionstore.impl;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.sessionstore.SubjectSession;

import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONValue;

/**
 * Builds JSON text by hand for sessions and identifiers. Entries appear in the map's or set's
 * iteration order.
 */
class JSONSerializers {


	/**
	 * Returns the JSON string representation (including enclosing
	 * quotes) of an {@link Identifier}.
	 *
	 * @param identifier The identifier, {@code null} serializes to a
	 *                   {@code null} object.
	 *
	 * @return The JSON string representation.
	 */
	public static String toJSONString(final Identifier identifier) {

		// A null identifier becomes the bare literal null, without quotes.
		if (identifier == null) {
			return "null";
		}

		// Escaping keeps quotes and backslashes in the value from ending the string early.
		return '"' + JSONValue.escape(identifier.getValue()) + '"';
	}


	/**
	 * Returns the JSON string representation of a subject session
	 * identifier - subject session mapped object.
	 *
	 * @param map The subject session identifier - subject session map.
	 *            Must not be {@code null}.
	 *
	 * @return The JSON string representation.
	 */
	public static String toJSONObjectString(final Map<SID, SubjectSession> map) {

		StringBuilder sb = new StringBuilder();
		sb.append('{');

		boolean first = true;
		// An empty map gives "{}". A null session value is written as null.
		for (Map.Entry<SID, SubjectSession> en: map.entrySet()) {
			if (first) {
				first = false;
			} else {
				sb.append(',');
			}
			// The key is the SID's own JSON string form.
			sb.append(en.getKey().toJSONString());
			sb.append(':');
			if (en.getValue() != null) {
				sb.append(en.getValue().toJSONObject().toJSONString());
			} else {
				sb.append("null");
			}
		}

		sb.append('}');
		return sb.toString();
	}


	/**
	 * Returns the JSON string representation of a subject identifier set.
	 *
	 * @param set The subject identifier set. Must not be {@code null}.
	 *
	 * @return The JSON string representation.
	 */
	public static String toJSONArrayString(final Set<? extends Identifier> set) {

		StringBuilder sb = new StringBuilder();
		sb.append('[');

		boolean first = true;
		// An empty set gives "[]". Null elements become null.
		for (Identifier id: set) {
			if (first) {
				first = false;
			} else {
				sb.append(',');
			}
			sb.append(toJSONString(id));
		}

		sb.append(']');
		return sb.toString();
	}
}
