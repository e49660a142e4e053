/* Stand-in for the maker's MapUtils: a null-safe map check (not the real library). */
package com.nimbusds.oauth2.sdk.util;


import java.util.Map;


/**
 * Map utilities.
 */
public final class MapUtils {


	/**
	 * Returns {@code true} if the specified map is not {@code null} and
	 * not empty.
	 *
	 * @param map The map, may be {@code null}.
	 *
	 * @return {@code true} if the map has one or more entries.
	 */
	public static boolean isNotEmpty(final Map<?,?> map) {
		return map != null && ! map.isEmpty();
	}


	/**
	 * Prevents instantiation.
	 */
	private MapUtils() {
	}
}
