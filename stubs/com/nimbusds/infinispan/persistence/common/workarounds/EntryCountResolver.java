/* Stand-in for the maker's EntryCountResolver: counts the entries of a real Infinispan cache (not the real library). */
package com.nimbusds.infinispan.persistence.common.workarounds;


import org.infinispan.Cache;


/**
 * Resolves the entry count of an Infinispan cache. This stand-in uses one
 * strategy, {@code size}: the cache size, which includes entries in the
 * persistence stores.
 */
public class EntryCountResolver {


	/**
	 * The cache.
	 */
	private final Cache<?,?> cache;


	/**
	 * Creates a new entry count resolver.
	 *
	 * @param cache The cache. Must not be {@code null}.
	 */
	public EntryCountResolver(final Cache<?,?> cache) {
		this.cache = cache;
	}


	/**
	 * Returns the entry count.
	 *
	 * @return The entry count.
	 */
	public int getCount() {
		return cache.size();
	}


	/**
	 * Returns the name of the count strategy.
	 *
	 * @return The strategy name, {@code size}.
	 */
	public String getStrategy() {
		return "size";
	}
}
