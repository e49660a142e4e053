/* Stand-in for the maker's JSON: JSON object serialisation on json-smart (not the real library). */
package com.nimbusds.common.json;


import net.minidev.json.JSONObject;


/**
 * JSON utilities.
 */
public final class JSON {


	/**
	 * Serialises the specified JSON object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The JSON object string.
	 */
	public static String toJSON(final JSONObject jsonObject) {
		return jsonObject.toJSONString();
	}


	/**
	 * Prevents instantiation.
	 */
	private JSON() {
	}
}
