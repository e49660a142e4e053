/* Stand-in for the maker's CollectionUtils: a null-safe collection check (not the real library). */
package com.nimbusds.oauth2.sdk.util;


import java.util.Collection;


/**
 * Collection utilities.
 */
public final class CollectionUtils {


	/**
	 * Returns {@code true} if the specified collection is not
	 * {@code null} and not empty.
	 *
	 * @param collection The collection, may be {@code null}.
	 *
	 * @return {@code true} if the collection has one or more elements.
	 */
	public static boolean isNotEmpty(final Collection<?> collection) {
		return collection != null && ! collection.isEmpty();
	}


	/**
	 * Prevents instantiation.
	 */
	private CollectionUtils() {
	}
}
