package com.nimbusds.sessionstore;

import com.codahale.metrics.Gauge;
import com.nimbusds.common.appendable.Appendable;
import com.nimbusds.common.id.SID;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.oauth2.sdk.id.Subject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.infinispan.Cache;
import org.infinispan.container.entries.CacheEntry;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Subject-based sessions store based on Infinispan.
 *
 * <p>The implementation uses two separate caches, one for storing session
 * objects indexed by SID ("sessionMap"), and the other for indexing SIDs by
 * UID ("subjectMap"):
 *
 * <pre>
 *      Subject           Session
 * +-------------+-----------------------------------------+
 * | UID (key1)  |                                         |
 * | UID (key1)  | SID (key3), attr, attr, attr, expiry... |
 * | UID (key1)  |                                         |
 * | ...         |                                         |
 * +-------------+-----------------------------------------+
 * </pre>
 *
 * <p>Infinispan {@link SubjectKeyExternalizer subject key} and
 * {@link SIDExternalizer session ID} custom JBoss Marshalling externalizers
 * must be configured for this store to work properly.
 */
@ThreadSafe
public class InfinispanSubjectSessionStore extends AbstractSubjectSessionStore {


	/**
	 * The name of the Infinispan cache used by the store for the session
	 * map.
	 */
	public static final String SESSION_MAP_NAME = "sessionStore.sessionMap";


	/**
	 * The name of the Infinispan cache used by the store for the subject
	 * map.
	 */
	public static final String SUBJECT_MAP_NAME = "sessionStore.subjectMap";


	/**
	 * The session map. Maps SID to {@link SubjectSession} objects.
	 */
	private final Cache<SID, SubjectSession> sessionMap;


	/**
	 * The subject map. Maps {@link SubjectKey subject keys} to
	 * {@link SID session IDs}.
	 */
	private final Cache<SubjectKey, SID> subjectMap;


	/**
	 * The time resolver.
	 */
	private final TimeResolver timeResolver = new TimeResolver(config);
	

	/**
	 * The Infinispan session expiration timer.
	 */
	private Timer expirationTimer;
	
	
	/**
	 * The metrics.
	 */
	private final SessionMeters meters = new SessionMeters();
	
	
	/**
	 * Creates a new Infinispan-based subject session store.
	 *
	 * @param config        The subject session store configuration.
	 * @param cacheManager  The Infinispan embedded cache manager.
	 */
	public InfinispanSubjectSessionStore(final Configuration config, final EmbeddedCacheManager cacheManager) {
		super(config);
		
		// Both caches come from the same manager, so the SID and subject key externalizers must be
		// registered on it before this runs.
		sessionMap = cacheManager.getCache(SESSION_MAP_NAME);
		subjectMap = cacheManager.getCache(SUBJECT_MAP_NAME);
		
		initSessionExpirationTask();
		registerGauges();
	}
	
	
	private void initSessionExpirationTask() {
		expirationTimer = new Timer("session-expiration-timer", true);
		TimerTask task = new SessionExpirationTask(this);
		// The purge interval is configured in minutes; Timer takes milliseconds, e.g. 15 minutes
		// gives 15 * 60 * 1000 = 900000 ms. The int product overflows above roughly 35791 minutes.
		int interval = config.purgeInterval * 60 * 1000;
		// The first purge waits one full interval, and it repeats at that same fixed delay on a
		// daemon thread that won't keep the JVM alive.
		expirationTimer.schedule(task, interval, interval);
		Loggers.MAIN_LOG.info("[SS0207] Scheduled task to remove expired subject sessions every {} minutes", config.purgeInterval);
	}
	
	
	private void registerGauges() {
	
		MonitorRegistries.register(
			"sessionStore.numSessions",
			new Gauge<Integer>() {
				@Override
				public Integer getValue() {
					return sessionMap.size();
				}
			});
	}


	@Override
	public Map.Entry<SID, SubjectSession> add(final SubjectSession session)
			throws SessionQuotaException, StoreException {

		SID sid = new SID();

		// A slot is claimed before the session is stored, so quota exhaustion (deny or close the
		// oldest) is settled before anything is written to the session map.
		registerSubject(session.getSubject(), sid);
		// Applied after slot registration, so a denied login never has its time defaults resolved.
		applyTimeDefaults(session);
		
		Loggers.SESSION_LOG.debug("[SS0200] Preparing to add session (with time defaults applied): {}", session.toJSONObject());
		
		// An unlikely event of SID clash where an internally generated SID
		// would be the same as another existing SID
		if (sessionMap.putIfAbsent(sid, session) != null) {
			// No good, roll back
			unregisterSubject(session.getSubject(), sid);
			
			throw new StoreException("Couldn't add session to store: SID collision: " + sid);
		}
		
		Loggers.SESSION_LOG.info("[SS0201] Created new session: subject={}, sid={}", session.getSubject(), sid);
		
		if (Loggers.SESSION_LOG.isDebugEnabled()) {
			// The cache entry is fetched again only to log the lifespan and max idle the cache
			// actually gave it.
			CacheEntry entry = sessionMap.getAdvancedCache().getCacheEntry(sid);
			
			if (entry != null) {
				Loggers.SESSION_LOG.debug("[SS0202] Cache entry lifetime: {}", entry.getLifespan());
				Loggers.SESSION_LOG.debug("[SS0203] Cache entry max idle: {}", entry.getMaxIdle());
			} else {
				Loggers.SESSION_LOG.debug("[SS0204] No cache entry effectively added");
			}
		}
		
		meters.newSessions.mark();
		
		return new ImmutablePair<SID, SubjectSession>(sid, session);
	}
	
	
	private void applyTimeDefaults(final SubjectSession session) {
		// Zero means unset, and each unset limit is filled by the time resolver from the
		// configuration. Nonzero values supplied by the caller are kept.
		if (session.getMaxLifetime() == 0L) {
			session.setMaxLifetime(timeResolver.resolveMaxLifetimeMinutes(session));
		}
		
		if (session.getAuthLifetime() == 0L) {
			session.setAuthLifetime(timeResolver.resolveAuthLifetimeMinutes(session));
		}
		
		if (session.getMaxIdleTime() == 0L) {
			session.setMaxIdleTime(timeResolver.resolveMaxIdleTimeMinutes(session));
		}
	}


	@Override
	public SubjectSession get(final SID sid) {
		
		SubjectSession session = sessionMap.get(sid);

		if (session == null) {
			// No such session
			return null;
		}
		
		final Date now = new Date();
		
		// Expired sessions are removed as soon as they are read, rather than waiting for the next
		// purge run. This removal counts as an expiration, not a closure.
		if (session.hasExpired(now)) {
			// Session expired
			remove(sid, true);
			return null;
		}
		
		session.setLastAccessTime(now);
		// The last access time is written back asynchronously, so the caller doesn't wait on the
		// cache write.
		sessionMap.replaceAsync(sid, session);

		meters.sessionRetrievals.mark();
		
		return session;
	}


	@Override
	public void get(final Subject subject, final Appendable<Map.Entry<SID, SubjectSession>> appendable)
		throws StoreException {

		// Construct and iterate over all possible subject keys
		// for this UID, i.e. UID:1, UID:2, ...
		for (int n=1; n <= config.quotaPerSubject; n++) {

			SubjectKey testKey = new SubjectKey(subject, n);
			SID sid = subjectMap.get(testKey);
			if (sid != null) {
				// This goes through get(SID), so expired sessions are removed and left out, and
				// each returned session has its access time refreshed.
				SubjectSession session = get(sid);
				if (session != null) {
					// Found active session and hasn't expired
					appendable.append(new ImmutablePair<SID, SubjectSession>(sid, session));
				}
			}
		}
	}


	@Override
	public void getAll(final Appendable<Map.Entry<SID, SubjectSession>> appendable) {

		// Entries are passed straight through, with no expiry check and no access time update.
		for (Map.Entry<SID, SubjectSession> entry: sessionMap.entrySet()) appendable.append(entry);
	}


	@Override
	public boolean hasSession(final Subject subject) {

		// Construct and iterate over all possible subject keys
		// for this UID, i.e. UID:1, UID:2, ...
		for (int n=1; n <= config.quotaPerSubject; n++) {

			SubjectKey testKey = new SubjectKey(subject, n);
			SID sid = subjectMap.get(testKey);
			// A slot that maps to an expired session still counts as a live session until the
			// purge removes it.
			if (sid != null)
				return true;
		}

		return false;
	}


	@Override
	public boolean updateSubjectAuthentication(final SID sid, final SubjectAuthentication subjectAuth) {

		SubjectSession session = sessionMap.get(sid);

		if (session == null)
			// No such session
			return false;

		// Updates are refused unless the authenticated subject equals the session's owner.
		if (! session.getSubject().equals(subjectAuth.getSubject())) // specified UID must match session UID
			return false;

		session.updateSubjectAuthentication(subjectAuth);
		session.updateLastAccessTime();
		sessionMap.replaceAsync(sid, session);
		
		meters.sessionAuthUpdates.mark();
		
		return true;
	}


	@Override
	public boolean updateData(final SID sid, final JSONObject data) {

		SubjectSession session = sessionMap.get(sid);

		if (session == null)
			// No such session
			return false;

		session.setData(data);
		session.updateLastAccessTime();
		sessionMap.replaceAsync(sid, session);

		meters.sessionDataUpdates.mark();
		
		return true;
	}


	@Override
	public SubjectSession remove(final SID sid) {
		final boolean forExpiration = false;
		return remove(sid, forExpiration);
	}
	
	
	private SubjectSession remove(final SID sid, final boolean forExpiration) {
		// The session entry is removed first. Its subject slot is released only if the entry was
		// actually present, so concurrent removes release the slot just once.
		SubjectSession session = sessionMap.remove(sid);

		if (session == null) {
			// No such session
			return null;
		}

		unregisterSubject(session.getSubject(), sid);

		if (forExpiration) {
			meters.sessionExpirations.mark();
			
		} else {
			meters.sessionClosures.mark();
		}
		
		return session;
	}


	@Override
	public void remove(final Subject subject,
			   		   final Appendable<Map.Entry<SID, SubjectSession>> appendable)
		throws StoreException {

		get(subject, new Appendable<Map.Entry<SID, SubjectSession>>() {

			@Override
			public void append(final Map.Entry<SID, SubjectSession> entry) {

				// Entries whose removal lost a race with another remover are not reported to the
				// caller.
				if (remove(entry.getKey()) != null)
					appendable.append(entry);
			}
		});
	}


	@Override
	public void removeAll(final Appendable<Map.Entry<SID, SubjectSession>> appendable) {

		// The key set can change during the loop. A null return means another thread removed that
		// session first.
		for (SID sid: sessionMap.keySet()) {

			SubjectSession session = remove(sid);

			if (session == null) continue;

			appendable.append(new ImmutablePair<SID, SubjectSession>(sid, session));
		}
	}


	@Override
	public void getSubjects(final Appendable<Subject> appendable) {

		Set<Subject> outputSubjects = new HashSet<>();

		for (SubjectKey key: subjectMap.keySet()) {

			Subject subject = key.getSubject();

			if (outputSubjects.contains(subject))
				continue; // skip

			appendable.append(subject);

			outputSubjects.add(subject);
		}
	}


	@Override
	public int countSessions(final Subject subject) {
		
		int sessionCount = 0;

		// Construct and iterate over all possible subject keys
		// for this UID, i.e. UID:1, UID:2, ...
		for (int n=1; n <= config.quotaPerSubject; n++) {

			SubjectKey testKey = new SubjectKey(subject, n);

			// Counts occupied slots without checking expiry.
			if (subjectMap.containsKey(testKey))
				sessionCount++;
		}
		
		return sessionCount;
	}


	@Override
	public int countSessions() {

		return sessionMap.size();
	}
	
	
	public void purgeExpiredSessions() {
		
		Date now = new Date();
		
		Loggers.SESSION_LOG.debug("[SS0205] Purging expired subject sessions...");
		int removeCounter = 0;
		
		// Finds sessions that expired but were never read again, since get(SID) only expires
		// sessions on access.
		for (SID sid: sessionMap.keySet()) {
			
			SubjectSession session = sessionMap.get(sid);
			
			if (session == null) {
				// Session removed, skip
				continue;
			}
			
			if (session.hasExpired(now)) {
				// Remove session
				remove(sid, true);
				removeCounter ++;
			}
		}
		
		if (removeCounter > 0) {
			Loggers.SESSION_LOG.info("[SS0206] Purged {} expired subject sessions", removeCounter);
		}
	}
	
	
	/**
	 * Registers a UID for a new session with the specified session ID.
	 *
	 * @param subject The UID.
	 * @param sid    The session ID.
	 *
	 * @throws SessionQuotaException If none of the subject quotas is
	 *                               available.
	 * @throws StoreException        On an Infinispan cache error.
	 */
	private void registerSubject(final Subject subject, final SID sid)
			throws SessionQuotaException, StoreException {

		// Collects the SIDs that hold the slots, so the oldest of them can be closed if the quota
		// is full.
		Set<SID> subjectSIDs = new HashSet<>();

		// Try to insert a unique key into the subject <-> session map,
		// i.e. subject_key1, subject_key2, ...
		for (int n = 1; n <= config.quotaPerSubject; n++) {

			SubjectKey testKey = new SubjectKey(subject, n);

			// putIfAbsent makes claiming a slot atomic, so two concurrent adds can't take the same
			// slot.
			SID found = subjectMap.putIfAbsent(testKey, sid);

			if (found == null) {
				// Insert successful
				Loggers.SESSION_LOG.debug("[SS0208] Registered subject {} at slot {} with SID {}", subject, n, sid);
				return;
			}
			
			// Unable to insert a unique key, save the found SID to be
			// potentially removed
			subjectSIDs.add(found);
		}

		// Could not find a unique key, take action based on the session
		// limit exhausted mode
		switch (config.onQuotaExhaustion) {

			case DENY_LOGIN:
				throw new SessionQuotaException(subject, config.quotaPerSubject);

			// The lookup goes through get(SID), so already expired holders are removed along the
			// way and their slots are freed.
			case CLOSE_OLD_SESSION:
				// Close the oldest session to make room for the new one
				Map<SID, SubjectSession> subjectSessions = new HashMap<>();
				
				get(subjectSIDs, new Appendable<Map.Entry<SID, SubjectSession>>() {
					@Override
					public void append(Map.Entry<SID, SubjectSession> element) {
						subjectSessions.put(element.getKey(), element.getValue());
					}
				});

				Map.Entry<SID,SubjectSession> oldestSessionEntry = null;

				for (Map.Entry<SID,SubjectSession> entry: subjectSessions.entrySet()) {

					// The first entry seeds the search; later entries replace it only if they were
					// created strictly earlier.
					if (oldestSessionEntry == null) {
						oldestSessionEntry = entry;
						continue;
					}

					if (entry.getValue().getCreationTime().before(oldestSessionEntry.getValue().getCreationTime())) {
						oldestSessionEntry = entry;
					}
				}

				if (oldestSessionEntry != null) {
					SubjectSession removedSession = remove(oldestSessionEntry.getKey());
					Loggers.SESSION_LOG.debug("[SS0209] Found and closed old session with SID {} : {}", oldestSessionEntry.getKey(), removedSession != null);
				}

				// Attempt to insert the UID key once more
				registerSubject(subject, sid);
		}
	}


	/**
	 * Attempts to unregister the specified UID / SID pair from the
	 * subject <-> session map.
	 *
	 * @param subject      The UID.
	 * @param sid          The session ID.
	 *
	 * @return {@code true} if an exact match between the specified UID
	 *         and session ID was found and removed, {@code false} if
	 *         no exact match was found.
	 */
	private boolean unregisterSubject(final Subject subject, final SID sid) {

		for (int n=1; n <= config.quotaPerSubject; n++) {
			SubjectKey testKey = new SubjectKey(subject, n);
			// The two-argument remove deletes the slot only if it still maps to this SID, so a
			// slot taken over by another session is left alone.
			if (subjectMap.remove(testKey, sid)) {
				Loggers.SESSION_LOG.info("[SS0210] Removed session: subject={}, sid={}, slot={}", subject, sid, n);
				return true;
			}
		}

		return false;
	}
	
	
	public void shutdown() {
		
		// Only stops future purges. The caches are left to the cache manager's owner.
		expirationTimer.cancel();
	}
}
