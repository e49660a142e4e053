/*
 * Builds JSON text by hand with a StringBuilder: an identifier becomes its escaped value in double
 * quotes, or the bare literal null when absent; a SID-to-session map becomes a JSON object; and a
 * set of identifiers becomes a JSON array. The array builder reuses toJSONString for each element.
 */
package com.nimbusds.sessionstore;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.id.Identifier;

import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONValue;

/**
 * JSON serialisers.
 */
class JSONSerializers {
	
	
	/**
	 * Converts the specified identifier to JSON string (including the
	 * double quotes, escaped if required).
	 *
	 * @param id The identifier. May be {@code null}.
	 *
	 * @return The JSON string.
	 */
	public static String toJSONString(final Identifier id) {
		
		if (id == null) {
			return "null";
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append('"');
		sb.append(JSONValue.escape(id.getValue()));
		sb.append('"');
		return sb.toString();
	}
	
	
	/**
	 * Keys come from SID.toJSONString and values from each session's JSON object; a null session
	 * is written as null, and an empty map yields {}.
	 */
	public static String toJSONObjectString(final Map<SID, SubjectSession> sessions) {
		
		StringBuilder sb = new StringBuilder();
		sb.append('{');
		
		boolean first = true;
		
		// The first flag puts a comma only between entries, never before the first one.
		for (Map.Entry<SID,SubjectSession> en: sessions.entrySet()) {
			if (first) {
				first = false;
			} else {
				sb.append(',');
			}
			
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
	 * A null element is written as null by toJSONString, and an empty set yields [].
	 */
	public static String toJSONArrayString(final Set<? extends Identifier> set) {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append('[');
		
		boolean first = true;
		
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
