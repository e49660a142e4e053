/* Stand-in for the maker's CacheWorkArounds: stateless cache handling on a real Infinispan cache (not the real library). */
package com.nimbusds.common.infinispan;


import org.apache.logging.log4j.Logger;
import org.infinispan.Cache;


/**
 * Work-arounds for an Infinispan cache. A cache is taken to be stateless
 * when its configuration keeps no entries in memory
 * ({@code memory().maxCount()} is zero): every read must then go to the
 * persistence stores.
 *
 * @param <K> The cache key type.
 * @param <V> The cache value type.
 */
public class CacheWorkArounds<K,V> {


	/**
	 * The cache.
	 */
	private final Cache<K,V> cache;


	/**
	 * {@code true} if the cache is stateless.
	 */
	private final boolean stateless;


	/**
	 * Creates a new cache work-arounds instance.
	 *
	 * @param cache The cache. Must not be {@code null}.
	 * @param log   The logger. Must not be {@code null}.
	 */
	public CacheWorkArounds(final Cache<K,V> cache, final Logger log) {

		this.cache = cache;
		stateless = cache.getCacheConfiguration().memory().maxCount() == 0L;
		log.info("Cache {} stateless: {}", cache.getName(), stateless);
	}


	/**
	 * Returns {@code true} if the cache is configured to be stateless.
	 *
	 * @return {@code true} if stateless, else {@code false}.
	 */
	public boolean isStateless() {
		return stateless;
	}


	/**
	 * Clears the in-memory data container of the cache if it is
	 * stateless, so that reads go to the persistence stores.
	 */
	public void clearCacheIfStateless() {

		if (stateless) {
			cache.getAdvancedCache().getDataContainer().clear();
		}
	}
}
