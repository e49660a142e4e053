package com.nimbusds.sessionstore.impl;

import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.infinispan.persistence.common.workarounds.EntryCountResolver;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TID;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.commons.util.CloseableIterator;
import org.infinispan.container.entries.CacheEntry;
import org.infinispan.context.Flag;
import org.infinispan.manager.EmbeddedCacheManager;
import org.infinispan.notifications.Listener;
import org.infinispan.notifications.cachelistener.annotation.CacheEntryExpired;
import org.infinispan.notifications.cachelistener.event.CacheEntryExpiredEvent;
import org.infinispan.persistence.manager.PersistenceManager;

/**
 * Subject session Infinispan map.
 */
@ThreadSafe
@Listener
public class SessionMap {


	/**
	 * Map name.
	 */
	public static final String NAME = "sessionStore.sessionMap";


	/**
	 * The Infinispan map.
	 */
	private final Cache<SessionKey, SubjectSession> map;


	/**
	 * The Infinispan work-arounds.
	 */
	private final CacheWorkArounds<SessionKey, SubjectSession> workArounds;


	/**
	 * The session count strategy.
	 */
	private final EntryCountResolver countResolver;
	
	
	/**
	 * The subject session expired event consumer.
	 */
	private @Nullable Consumer<SubjectSessionExpiredEvent> expiredEventConsumer;


	/**
	 * Creates a new session map backed by the specified Infinispan cache
	 * manager.
	 *
	 * @param cacheManager The Infinispan cache manager. Must not be
	 *                     {@code null}.
	 */
	public SessionMap(final EmbeddedCacheManager cacheManager) {

		map = cacheManager.getCache(NAME);
		// The map registers itself as a listener so that subjectSessionExpired receives expiry
		// events for this cache.
		map.addListener(this);

		workArounds = new CacheWorkArounds<>(map, Loggers.MAIN_LOG);

		countResolver = new EntryCountResolver(map);

		// The gauge reads the count through the resolver on every sample, so it follows the same
		// strategy that is logged below.
		MonitorRegistries.registerEntryCountGauge(
			"sessionStore.numSessions", countResolver::getCount);

		Loggers.MAIN_LOG.info("[SS0211] Subject session map entry count strategy: {}", countResolver.getStrategy());
	}


	/**
	 * Returns {@code true} if this map is configured to be stateless.
	 *
	 * @return {@code true} if the map is configured to be stateless,
	 *         else {@code false}.
	 */
	boolean isStateless() {

		return workArounds.isStateless();
	}


	/**
	 * Returns {@code true} if this map has one or more configured
	 * persistence stores.
	 *
	 * @return {@code true} if the map is persisted, else {@code false}.
	 */
	boolean isPersisted() {

		// Only the presence of a configured store counts; whether it is reachable is not checked.
		return map.getCacheConfiguration().persistence().stores().size() > 0;
	}


	/**
	 * Finds the specified session.
	 *
	 * @param sidKey   The session identifier key, {@code null} if none.
	 * @param tenantID The tenant ID. Can be {@code null} if single-tenant.
	 *
	 * @return The session, {@code null} if not found or the session key
	 *         was {@code null}.
	 */
	public @Nullable SubjectSession get(final @Nullable Base64URL sidKey, final @Nullable TID tenantID) {

		return get(sidKey, null, false, tenantID);
	}


	/**
	 * Finds the specified session by its session identifier key.
	 *
	 * @param sidKey              The session identifier key, {@code null}
	 *                            if none.
	 * @param ctx                 The expected session context, {@code null}
	 *                            to skip the match.
	 * @param skipLastUsedUpdate  Controls if the session {@code lastUsed}
	 *                            update is to be skipped (applies to
	 *                            persisted maps when the {@code maxIdle} is
	 *                            set only).
	 * @param tenantID            The tenant ID. Can be {@code null} if
	 *                            single-tenant.
	 *
	 * @return The session, {@code null} if not found.
	 */
	public @Nullable SubjectSession get(final @Nullable Base64URL sidKey,
					    final @Nullable SessionContext ctx,
					    final boolean skipLastUsedUpdate,
					    final @Nullable TID tenantID) {

		if (sidKey == null) {
			return null;
		}

		// In stateless mode the local cache is cleared first so the lookup goes to the store
		// instead of returning a stale in-memory copy.
		workArounds.clearCacheIfStateless();

		SessionKey sessionKey = new SessionKey(sidKey, tenantID);

		CacheEntry<SessionKey, SubjectSession> entry = map.getAdvancedCache().getCacheEntry(sessionKey);
		if (entry == null) {
			return null;
		}

		SubjectSession session = entry.getValue();

		// A session found under another context is treated as not found, not as an error.
		if (ctx != null && ! ctx.equals(session.getContext())) {
			// Wrong session context
			return null;
		}

		// With persistence and a max idle time set, re-put the session
		// with its lifetime and max idle time
		if (! skipLastUsedUpdate && isPersisted() && session.getMaxIdleTime() != -1L) {

			Loggers.SESSION_LOG.debug("[SS0232] Session: created={} last_use={}", entry.getCreated(), entry.getLastUsed());

			// Re-putting with the session's own lifetime and idle time, both in minutes, writes
			// the entry back to the store and so records the new last-use time there.
			map.put(sessionKey, session, session.getMaxLifetime(), TimeUnit.MINUTES, session.getMaxIdleTime(), TimeUnit.MINUTES);
		}

		return session;
	}
	
	
	/**
	 * Finds the specified sessions and calls the provided consumer for each
	 * found session.
	 *
	 * @param keys     The session ID keys to find. Must not be
	 *                 {@code null}.
	 * @param consumer A {@link BiConsumer bi-consumer} to call for each
	 *                 found session.
	 * @param tenantID The tenant ID. Can be {@code null} if single-tenant.
	 */
	public void get(final Set<Base64URL> keys, final BiConsumer<Base64URL, SubjectSession> consumer, final @Nullable TID tenantID) {

		// Keys with no matching session are skipped, so the consumer may be called fewer times
		// than there are keys.
		keys.forEach(key -> {
			SubjectSession session = get(key, tenantID);
			if (session == null) {
				return;
			}
			consumer.accept(key, session);
		});
	}


	/**
	 * Passes the session identifier keys in the map to the specified
	 * consumer.
	 *
	 * @param keyConsumer The subject session identifier key consumer.
	 *                    Must not be {@code null}.
	 * @param tenantID    The tenant ID, {@code null} for all keys.
	 */
	void forEachKey(final Consumer<Base64URL> keyConsumer, final @Nullable TID tenantID) {

		workArounds.clearCacheIfStateless();

		// With a tenant, keys from every tenant are still iterated and filtered here, so the cost
		// grows with the size of the whole map.
		if (tenantID != null) {
			// The iterator is closed by try-with-resources because a cache key iterator may hold
			// resources tied to the store.
			try (CloseableIterator<SessionKey> it = map.keySet().iterator()) {
				it.forEachRemaining(sessionKey -> {
					if (! tenantID.equals(sessionKey.getTenantID())) {
						return;
					}
					keyConsumer.accept(sessionKey.getSIDKey());
				});
			}
		} else {
			try (CloseableIterator<SessionKey> it = map.keySet().iterator()) {
				it.forEachRemaining(sessionKey -> keyConsumer.accept(sessionKey.getSIDKey()));
			}
		}
	}
	
	
	/**
	 * Passes the subject session entries in the map to the specified
	 * consumer.
	 *
	 * @param consumer A bi-consumer. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} for all entries.
	 */
	void forEachEntry(final BiConsumer<Base64URL, SubjectSession> consumer, final TID tenantID) {

		workArounds.clearCacheIfStateless();

		if (tenantID != null) {
			map.forEach((sessionKey, session) -> {
				if (! tenantID.equals(sessionKey.getTenantID())) {
					return;
				}
				consumer.accept(sessionKey.getSIDKey(), session);
			});
		} else {
			map.forEach((sessionKey, subjectSession) -> consumer.accept(sessionKey.getSIDKey(), subjectSession));
		}
	}

	
	/**
	 * Adds a new session to the map if the map does not contain the
	 * specified session identifier key.
	 *
	 * @param sidKey         The session identifier key. Must not be
	 *                       {@code null}.
	 * @param session        The session to add. Must not be {@code null}.
	 * @param lifeMinutes    The maximum lifetime of the session in minutes.
	 * @param maxIdleMinutes The maximum idle time of the session in
	 *                       minutes.
	 * @param tenantID       The tenant ID. Can be {@code null} if
	 *                       single-tenant.
	 *
	 * @return The previously mapped session, {@code null} if none and the
	 *         session was added.
	 */
	public @Nullable SubjectSession putIfAbsent(final Base64URL sidKey,
						    final SubjectSession session,
						    final long lifeMinutes,
						    final long maxIdleMinutes,
						    final @Nullable TID tenantID) {

		SessionKey sessionKey = new SessionKey(sidKey, tenantID);

		workArounds.clearCacheIfStateless();

		// If a session already exists under the key it is returned and left unchanged; the given
		// lifetimes apply only to a new entry.
		SubjectSession previousSession = map.putIfAbsent(
			sessionKey, session, lifeMinutes, TimeUnit.MINUTES, maxIdleMinutes, TimeUnit.MINUTES);

		// This extra lookup runs only when trace logging is on, to avoid the cost of a second read
		// otherwise.
		if (Loggers.SESSION_LOG.isTraceEnabled()) {
			CacheEntry<?,?> entry = map.getAdvancedCache().getCacheEntry(sessionKey);
			if (entry != null) {
				Loggers.SESSION_LOG.trace("[SS0202] Cache entry lifetime: {}", entry.getLifespan());
				Loggers.SESSION_LOG.trace("[SS0203] Cache entry max idle: {}", entry.getMaxIdle());
			} else {
				Loggers.SESSION_LOG.trace("[SS0204] No cache entry effectively added");
			}
		}

		return previousSession;
	}


	/**
	 * Checks if the map contains the specified session ID.
	 *
	 * @param sidKey   The session ID to hash. Must not be {@code null}.
	 * @param tenantID The tenant ID. Can be {@code null} if single-tenant.
	 *
	 * @return {@code true} if a session is mapped for the specified
	 *         session ID.
	 */
	boolean containsKey(final Base64URL sidKey, final @Nullable TID tenantID) {

		SessionKey sessionKey = new SessionKey(sidKey, tenantID);
		
		// A stateless map cannot answer from memory, so the persistence stores are queried
		// directly instead.
		if (workArounds.isStateless()) {
			return map.getAdvancedCache().getComponentRegistry().getComponent(PersistenceManager.class)
				.loadFromAllStores(sessionKey, true, true) != null;
		}

		return map.containsKey(sessionKey);
	}


	/**
	 * Replaces a session in the map.
	 *
	 * @param sidKey   The session ID of the session. Must not be
	 *                 {@code null}.
	 * @param session  The updated session. Must not be {@code null}.
	 * @param tenantID The tenant ID. Can be {@code null} if single-tenant.
	 */
	void replace(final Base64URL sidKey, final SubjectSession session, final @Nullable TID tenantID) {

		SessionKey sessionKey = new SessionKey(sidKey, tenantID);

		workArounds.clearCacheIfStateless();

		// The previous value is not needed, and ignoring it saves loading it; replace only acts if
		// the key is already mapped.
		map.getAdvancedCache()
			.withFlags(Flag.IGNORE_RETURN_VALUES)
			.replace(sessionKey, session, session.computeRemainingLifetime(), TimeUnit.MINUTES,
				session.getMaxIdleTime(), TimeUnit.MINUTES);
	}


	/**
	 * Removes the specified session.
	 *
	 * @param sidKey   The session ID to remove. Must not be {@code null}.
	 * @param tenantID The tenant ID. Can be {@code null} if single-tenant.
	 *
	 * @return The removed session or {@code null} if no session was
	 *         previously mapped for the specified session ID.
	 */
	@Nullable SubjectSession remove(final Base64URL sidKey, final @Nullable TID tenantID) {

		workArounds.clearCacheIfStateless();

		return map.remove(new SessionKey(sidKey, tenantID));
	}


	/**
	 * Clears all sessions or only the sessions for the specified tenant.
	 *
	 * @param tenantID The tenant ID, {@code null} to clear all sessions.
	 */
	void clear(final @Nullable TID tenantID) {

		if (tenantID != null) {
			// Clear only specified tenant sessions
			map.keySet().removeIf(sessionKey -> tenantID.equals(sessionKey.getTenantID()));
		} else {
			// Clear all sessions
			map.clear();
		}
	}


	/**
	 * Returns the number of sessions in the map.
	 *
	 * @param tenantID The tenant ID, {@code null} for the total count.
	 *
	 * @return The count.
	 */
	int getCount(final @Nullable TID tenantID) {

		if (tenantID == null) {
			// Return total number of sessions
			return countResolver.getCount();
		}

		// Count the specified tenant sessions only
		AtomicInteger counter = new AtomicInteger();
		// A tenant count is a full key scan; only the total count uses the resolver.
		forEachKey(t -> counter.incrementAndGet(), tenantID);
		return counter.get();
	}


	/**
	 * Returns the number of in-memory entries in the map.
	 *
	 * @return The count.
	 */
	int getInMemoryCount() {

		// Loading from the store is skipped, so this counts only entries held in memory.
		return map
			.getAdvancedCache()
			.withFlags(Flag.SKIP_CACHE_LOAD)
			.size();
	}


	/**
	 * Forces a scan for expired entries and removes them.
	 */
	void forcePurge() {

		map.getAdvancedCache().getExpirationManager().processExpiration();
	}


	/**
	 * Sets the subject session expired event consumer.
	 *
	 * @param consumer The event consumer, {@code null} if none.
	 */
	void setSubjectSessionExpiredEventConsumer(final @Nullable Consumer<SubjectSessionExpiredEvent> consumer) {

		expiredEventConsumer = consumer;
	}


	@CacheEntryExpired
	public void subjectSessionExpired(final CacheEntryExpiredEvent<SessionKey, SubjectSession> event) {

		if (expiredEventConsumer == null) {
			return;
		}
		
		// An expiry event may arrive without a value; it is still forwarded, so consumers must
		// accept a null session.
		if (event.getValue() == null) {
			Loggers.SESSION_LOG.trace("[SS0231] Received incomplete subject session expiration event: {}", event);
		}

		expiredEventConsumer.accept(
			new SubjectSessionExpiredEvent(
				this,
				event.getKey().getSIDKey(),
				event.getValue(),
				event.getKey().getTenantID()));
	}
}
