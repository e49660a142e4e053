package com.nimbusds.sessionstore.impl;

import org.infinispan.Cache;
import org.infinispan.configuration.cache.CacheMode;

/**
 * Invalidation cache mode detector.
 */
class InvalidationCacheModeDetector {


	/**
	 * Returns {@code true} if at least one of the caches is configured with
	 * one of the infinispan invalidation cache modes
	 * ({@link CacheMode#INVALIDATION_SYNC} or
	 * {@link CacheMode#INVALIDATION_ASYNC}).
	 *
	 * @param caches The caches to check.
	 *
	 * @return {@code true} if at least one cache uses an infinispan
	 *         invalidation cache mode.
	 */
	public static boolean detect(final Cache ... caches) {

		// Returns at the first cache found in either invalidation mode; with no caches passed the
		// loop is skipped and the result is false.
		for (Cache cache: caches) {

			if (CacheMode.INVALIDATION_SYNC.equals(cache.getCacheConfiguration().clustering().cacheMode()))
				return true;

			if (CacheMode.INVALIDATION_ASYNC.equals(cache.getCacheConfiguration().clustering().cacheMode()))
				return true;
		}

		return false;
	}
}
