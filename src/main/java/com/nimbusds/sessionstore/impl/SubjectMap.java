package com.nimbusds.sessionstore.impl;

import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.tenants.manager.TID;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Reverse subject lookup map. This map is used to quickly detect if an
 * authenticated subject has already one or more sessions in the session
 * store.
 */
@ThreadSafe
public class SubjectMap {


	/**
	 * The cache name.
	 */
	public static final String NAME = "sessionStore.subjectMap";


	/**
	 * The cache map.
	 */
	private final Cache<SubjectKey, Base64URL> map;


	/**
	 * The Infinispan cache work arounds.
	 */
	private final CacheWorkArounds<SubjectKey, Base64URL> workArounds;


	/**
	 * Creates a new reverse subject map.
	 *
	 * @param cacheManager The Infinispan cache manager. Must not be
	 *                     {@code null}.
	 */
	SubjectMap(final EmbeddedCacheManager cacheManager) {

		// Bound once to the cache named NAME; all methods share this instance.
		map = cacheManager.getCache(NAME);

		workArounds = new CacheWorkArounds<>(map, Loggers.MAIN_LOG);
	}


	/**
	 * Checks if the specified key is set.
	 *
	 * @param key The key. Must not be {@code null}.
	 *
	 * @return {@code true} if the key is set, else {@code false}.
	 */
	boolean containsKey(final SubjectKey key) {

		// Every accessor except forcePurge and clear calls this first; new accessors should keep
		// the same order.
		workArounds.clearCacheIfStateless();

		return map.containsKey(key);
	}


	/**
	 * Gets the session key for the specified subject and session
	 * number.
	 *
	 * @param key The subject name and session number. Must not be
	 *            {@code null}.
	 *
	 * @return The session key, {@code null} if not specified.
	 */
	@Nullable
	Base64URL get(final SubjectKey key) {

		workArounds.clearCacheIfStateless();

		return map.get(key);
	}


	/**
	 * Performs the specified action for each subject key entry in the
	 * reverse subject map.
	 *
	 * <p>Iteration order is undefined.
	 *
	 * @param action The action. Must not be {@code null}.
	 * @param tid    Optional tenant ID to filter by, {@code null} for
	 *               any.
	 */
	void forEachKey(final Consumer<SubjectKey> action, final @Nullable TID tid) {

		workArounds.clearCacheIfStateless();

		if (tid != null) {

			// Tenant filtering scans every key of every tenant. Keys without a tenant never match
			// a non-null tid.
			map.keySet().iterator().forEachRemaining(key -> {
				if (tid.equals(key.getTenantID())) {
					action.accept(key);
				}
			});

		} else {

			// With no tenant given, all keys are visited, including untenanted ones.
			map.keySet().iterator().forEachRemaining(action);
		}
	}


	/**
	 * Performs the specified action for each entry in the reverse
	 * subject map.
	 *
	 * <p>Iteration order is undefined.
	 *
	 * @param action The action. Must not be {@code null}.
	 */
	void forEachEntry(final BiConsumer<SubjectKey, Base64URL> action) {

		workArounds.clearCacheIfStateless();

		// Unlike forEachKey, this method takes no tenant filter.
		map.forEach(action);
	}


	/**
	 * Returns an iterator over the entries in the reverse subject map.
	 *
	 * <p>Iteration order is undefined.
	 *
	 * @return The entry iterator.
	 */
	Iterator<Map.Entry<SubjectKey, Base64URL>> entryIterator() {

		workArounds.clearCacheIfStateless();

		return map.entrySet().iterator();
	}


	/**
	 * Sets an entry in the reverse lookup cache unless already set.
	 *
	 * @param key         The subject name and session number. Must not
	 *                    be {@code null}.
	 * @param sessionKey  The session key. Must not be {@code null}.
	 * @param lifeMinutes The entry lifetime, in minutes.
	 *
	 * @return The session key previously associated with the key, or
	 *         {@code null} if no mapping.
	 */
	@Nullable
	Base64URL putIfAbsent(final SubjectKey key, final Base64URL sessionKey, final long lifeMinutes) {

		workArounds.clearCacheIfStateless();

		// The entry expires after lifeMinutes. A non-null result means the key was already taken
		// and nothing was written or extended.
		return map.putIfAbsent(key, sessionKey, lifeMinutes, TimeUnit.MINUTES);
	}


	/**
	 * Removes an entry from the reverse lookup cache.
	 *
	 * @param key The subject name and session number. Must not be
	 *            {@code null}.
	 *
	 * @return The removed session key, {@code null} if no such.
	 */
	@Nullable
	Base64URL remove(final SubjectKey key) {

		workArounds.clearCacheIfStateless();

		return map.remove(key);
	}


	/**
	 * Removes the specified entry from the reverse lookup cache if
	 * still set.
	 *
	 * @param key        The subject name and session number. Must not
	 *                   be {@code null}.
	 * @param sessionKey The session key. Must not be {@code null}.
	 *
	 * @return {@code true} if removed, else {@code false}.
	 */
	boolean remove(final SubjectKey key, final Base64URL sessionKey) {

		workArounds.clearCacheIfStateless();

		// Removes only while the key still maps to this session key, so a key already reused for
		// another session is left alone.
		return map.remove(key, sessionKey);
	}


	/**
	 * Forces the immediate purge of any expired entries in the
	 * underlying cache storage.
	 */
	void forcePurge() {

		// Runs expiration now instead of waiting for the cache's own scheduled expiry.
		map.getAdvancedCache()
			.getExpirationManager()
			.processExpiration();
	}


	/**
	 * Removes all entries from the reverse subject map.
	 *
	 * @param tenantID The tenant ID, {@code null} for any.
	 */
	void clear(final @Nullable TID tenantID) {

		if (tenantID != null) {
			// Scans all keys and drops only those of the given tenant.
			map.keySet()
				.removeIf(key -> tenantID.equals(key.getTenantID()));
		} else {
			// A null tenant clears the whole map, across all tenants.
			map.clear();
		}
	}
}
