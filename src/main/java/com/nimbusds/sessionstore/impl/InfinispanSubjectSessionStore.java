package com.nimbusds.sessionstore.impl;

import com.nimbusds.common.id.InvalidIdentifierException;
import com.nimbusds.common.id.SID;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.sessionstore.AbstractSubjectSessionStore;
import com.nimbusds.sessionstore.InternalConfiguration;
import com.nimbusds.sessionstore.SIDCollisionException;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.TenantConfiguration;
import com.nimbusds.sessionstore.events.EventListeners;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Infinispan-backed session store.
 *
 * <p>Uses two in-memory grids:
 *
 * <ol>
 *     <li>A primary {@link SessionMap grid} with entries of user sessions
 *         identified by session key.
 *     <li>A secondary {@link SubjectMap grid} with entries used to correlate
 *         the authenticated subject to the underlying sessions.
 * </ol>
 */
@ThreadSafe
public class InfinispanSubjectSessionStore extends AbstractSubjectSessionStore {
	
	
	/**
	 * The internal configuration.
	 */
	private final InternalConfiguration internalConfig;
	
	
	/**
	 * The primary session map (sessions keyed by session key).
	 */
	private final SessionMap sessionMap;
	
	
	/**
	 * The secondary subject index map (subject keys to session keys).
	 */
	private final SubjectMap subjectMap;
	
	
	/**
	 * The event dispatcher.
	 */
	private final EventDispatcher eventDispatcher;
	
	
	/**
	 * The orphaned subject index entry purge reaper.
	 */
	private Timer orphanedSubjectKeyReaperTimer;
	
	
	/**
	 * Metrics.
	 */
	private final SessionMeters meters = new SessionMeters();
	
	
	/**
	 * Creates a new session store with default configuration based on the
	 * specified Infinispan cache manager.
	 *
	 * @param cacheManager The Infinispan cache manager. Must not be
	 *                     {@code null}.
	 */
	public InfinispanSubjectSessionStore(final EmbeddedCacheManager cacheManager) {
		this(new InternalConfiguration(new Properties()), cacheManager);
	}
	
	
	/**
	 * Creates a new session store with the specified configuration based on
	 * the specified Infinispan cache manager.
	 *
	 * @param internalConfig The internal configuration. Must not be
	 *                       {@code null}.
	 * @param cacheManager   The Infinispan cache manager. Must not be
	 *                       {@code null}.
	 */
	public InfinispanSubjectSessionStore(final InternalConfiguration internalConfig,
                                         final EmbeddedCacheManager cacheManager) {
		
		this.internalConfig = Objects.requireNonNull(internalConfig);
		
		this.eventDispatcher = new EventDispatcher();
		
		sessionMap = new SessionMap(cacheManager);
		subjectMap  = new SubjectMap(cacheManager);
		
		// Forward subject session expiration events
		sessionMap.setSubjectSessionExpiredEventConsumer(ev -> {
			meters.sessionExpirations.mark();
			Loggers.SESSION_LOG.debug("[SS0234]{} Received subject session expiration event: sub={} sid_key={}",
				() -> LogUtils.log(ev.getTenantID()),
				() -> ev.getSubjectSession() != null ? ev.getSubjectSession().getSubject() : null,
				ev::getSIDKey);
			
			// Expiration events can arrive without session data. In that case the subject is
			// unknown, so the index entry cannot be removed here. It is left for the orphan reaper
			// or the index's own expiry.
			if (ev.getSubjectSession() != null) {
				// Remove orphaned subject key if any
				unregisterSubject(ev.getSubjectSession().getSubject(), ev.getSIDKey(), Range.resolveMax(ev.getSubjectSession().getContext()), ev.getTenantID());
				
				eventDispatcher.dispatchSessionRemoveNotification(ev.getSIDKey(), ev.getSubjectSession(), ev.getTenantID());
			} else {
				meters.sessionExpirationsWithoutData.mark();
			}
		});
		
		// This must run after the maps exist, because the purge task reads both of them.
		initOrphanedSubjectKeyReaper();
	}
	
	
	@Override
	public InternalConfiguration getInternalConfiguration() {
		return internalConfig;
	}
	
	
	SessionMeters getMeters() {
		return meters;
	}
	
	
	private void initOrphanedSubjectKeyReaper() {
		// Zero or a negative interval turns the reaper off. The interval is in seconds, so a value
		// of 60 gives a first run and a period of 60000 ms.
		if (internalConfig.subjectIndexPurgeInterval > 0) {
			long intervalMs = TimeUnit.SECONDS.toMillis(internalConfig.subjectIndexPurgeInterval);
			// This is a daemon thread, so it does not keep the JVM alive. shutdown() cancels it.
			orphanedSubjectKeyReaperTimer = new Timer("orphaned-sub-key-reaper-timer", true);
			TimerTask task = new OrphanedSubjectKeyPurgeTask(this);
			orphanedSubjectKeyReaperTimer.schedule(task, intervalMs, intervalMs);
			Loggers.MAIN_LOG.info("[SS0207] Scheduled task to remove orphaned subject keys every {} ms", intervalMs);
		} else {
			Loggers.MAIN_LOG.info("[SS0207] Task to remove orphaned subject keys not scheduled");
		}
	}
	
	
	/**
	 * Registers the specified subject in the subject index map. If all
	 * slots are taken checks the existing index entries for orphans (no
	 * matching session in the primary grid) and purges them.
	 *
	 * @param subject       The subject. Must not be {@code null}.
	 * @param sid           The session ID. Must not be {@code null}.
	 * @param ctx           The session context.
	 * @param lifeMinutes   The lifetime of the index entry, in minutes.
	 * @param tenantCtx     The target tenant context. Must not be
	 *                      {@code null}.
	 *
	 * @return {@code true} if the subject was successfully registered.
	 *
	 * @throws SessionQuotaException If the specified subject has reached
	 *                               his maximum number of concurrent
	 *                               sessions.
	 */
	private boolean registerSubject(final Subject subject,
					final SID sid,
					final SessionContext ctx,
					final long lifeMinutes,
					final TenantContext tenantCtx)
		throws SessionQuotaException {

		final TenantConfiguration config = TenantConfiguration.from(tenantCtx);
		
		Base64URL newSIDKey = SIDGenerator.from(tenantCtx).extractValue(sid);

		// Collect all subject index entries for the slot range
		Map<SubjectKey,Base64URL> indexEntriesForSubject = new HashMap<>();
		
		Range slotRange = Range.resolve(ctx, config);
		
		// Try to find and store the subject key ASAP
		for (int n = slotRange.first(); n <= slotRange.last(); n++) {
			SubjectKey testKey = new SubjectKey(subject, n, tenantCtx.getTenantID());
			
			// The slot is claimed atomically with putIfAbsent, so two concurrent logins never
			// share a slot number. The first free slot in the range wins. The index entry lives
			// only as long as the session's remaining lifetime.
			Base64URL existingSIDKey = subjectMap.putIfAbsent(testKey, newSIDKey, lifeMinutes);
			if (existingSIDKey == null) {
				Loggers.SESSION_LOG.debug("[SS0208]{} Registered subject: sub={} slot={} ctx={} sid_key={}",
					LogUtils.log(tenantCtx), subject, n, ctx, newSIDKey);
				return true; // new subject key added, success
			}
			
			// Occupied slots are kept so their session keys can be checked against the primary
			// grid below.
			indexEntriesForSubject.put(testKey, existingSIDKey);
		}
		
		// Check if any subject index entries are orphaned, flush if so and proceed
		
		// Get the subject sessions which may or may not match the
		// subject index entries
		Map<Base64URL,SubjectSession> activeSessions = new HashMap<>();
		// One bulk lookup fetches all sessions referenced by the occupied slots. Duplicate session
		// keys collapse in the set.
		sessionMap.get(new HashSet<>(indexEntriesForSubject.values()), activeSessions::put, tenantCtx.getTenantID());

		AtomicInteger numOrphaned = new AtomicInteger();

		// An entry counts as orphaned when its session key has no session in the primary grid. The
		// count rises even if remove(subKey, sidKey) fails, for example when another thread
		// already replaced or removed the entry. The caller still retries in that case.
		indexEntriesForSubject.forEach((subKey, sidKey) -> {
			if (activeSessions.get(sidKey) == null) {
				// Index entry has no matching active session
				numOrphaned.incrementAndGet();

				// Try to purge in case the index hasn't been cleaned yet
				if (subjectMap.remove(subKey, sidKey)) {
					Loggers.SESSION_LOG.info("[SS0212]{} Unregistered orphaned subject key: sub={} slot={} ctx={} sid_key={}",
						LogUtils.log(tenantCtx), subject, subKey.getSessionNumber(), ctx, sidKey);
				}
			}
		});

		// Any orphan found means a slot may now be free, so the caller retries instead of applying
		// the quota policy.
		if (numOrphaned.get() > 0) {
			// Retry
			return false;
		}

		// Subject has all slots occupied by active, non-orphaned sessions
		// Check if quota has been reached
		
		switch (config.onQuotaExhaustion) {

			case DENY_LOGIN:
			
				// Sessions in the NIA context use their own quota setting. All other contexts use
				// the general per-subject quota.
				int quota = SessionContext.NIA.equals(ctx) ? config.nativeIdPAppQuotaPerSubject : config.quotaPerSubject;
				
				throw new SessionQuotaException(subject, quota);
			
			case CLOSE_OLD_SESSION:
			
				// If findOldest returns null, nothing is ended and the caller simply retries.
				Map.Entry<Base64URL, SubjectSession> oldestSessionEntry = SessionUtils.findOldest(activeSessions);
				
				if (oldestSessionEntry != null) {
					// End current oldest session
					SubjectSession endedSession = end(oldestSessionEntry.getKey(), null, tenantCtx);
					
					Loggers.SESSION_LOG.debug("[SS0209]{} Found and ended oldest session: sub={} ctx={} sid_key={} : {}",
						LogUtils.log(tenantCtx), subject, ctx, oldestSessionEntry.getKey(), endedSession != null);
					
					// Retry
				}
		}
		
		return false;
	}
	
	
	/**
	 * Unregisters the specified subject from the subject index map.
	 *
	 * @param subject   The subject. Must not be {@code null}.
	 * @param sidKey    The session key. Must not be {@code null}.
	 * @param ctx       The session context, {@code null} for any. 
	 * @param tenantCtx The target tenant context. Must not be
	 *                  {@code null}.
	 *
	 * @return {@code true} if the subject was successfully unregistered,
	 *         otherwise {@code false}.
	 */
	private boolean unregisterSubject(final Subject subject,
					  final Base64URL sidKey,
					  final @Nullable SessionContext ctx,
					  final TenantContext tenantCtx) {

		// A null context means the session's context is unknown. Every slot range is then tried,
		// and the search stops at the first entry whose value matches the session key.
		if (ctx != null) {
			// Target specific context
			Range slotRange = Range.resolve(ctx, TenantConfiguration.from(tenantCtx));
			return unregisterSubject(subject, sidKey, slotRange, tenantCtx.getTenantID());
		} else {
			// Try all contexts
			for (Range slotRange: Range.resolveAll(TenantConfiguration.from(tenantCtx))) {
				if (unregisterSubject(subject, sidKey, slotRange, tenantCtx.getTenantID())) {
					return true;
				}
			}

			return false;
		}
	}
	
	
	private boolean unregisterSubject(final Subject subject,
					  final Base64URL sidKey,
					  final Range slotRange,
					  final @Nullable TID tenantID) {
		
		for (int n = slotRange.first(); n <= slotRange.last(); n++) {
			SubjectKey testKey = new SubjectKey(subject, n, tenantID);
			
			// The removal is conditional on the stored session key. An entry that a newer session
			// took over for the same slot is left alone.
			if (subjectMap.remove(testKey, sidKey)) {
				Loggers.SESSION_LOG.info("[SS0210]{} Unregistered subject: sub={} slot={} sid_key={}",
					LogUtils.log(tenantID), subject, n, sidKey);
				return true;
			}
		}
		
		return false;
	}
	
	
	public void purgeOrphanedSubjectKeys() {
		
		// Any failure is logged and swallowed, so a failing run does not stop later timer runs.
		try (com.codahale.metrics.Timer.Context ctx = meters.subjectIndexPurgeTask.time()) {
			
			final List<SubjectKey> orphanedSubjectKeys = new LinkedList<>();
			
			// Max entries to process
			final int listLimit = 100_000;
			
			Iterator<Map.Entry<SubjectKey, Base64URL>> entryIterator = subjectMap.entryIterator();
			
			while (entryIterator.hasNext()) {
				
				Map.Entry<SubjectKey, Base64URL> en = entryIterator.next();
				
				SubjectKey subjectKey = en.getKey();
				Base64URL sidKey = en.getValue();
				
				// An entry with a null session key is never treated as orphaned. Tenancy is
				// checked through the tenant ID carried in the subject key.
				if (sidKey != null && ! sessionMap.containsKey(sidKey, subjectKey.getTenantID())) {
					orphanedSubjectKeys.add(subjectKey);
				}
				
				if (orphanedSubjectKeys.size() >= listLimit) {
					break;
				}
			}
			
			// Orphan removal counter
			final AtomicInteger removalCounter = new AtomicInteger();
			
			orphanedSubjectKeys.forEach(subjectKey -> {
				// The removal is unconditional. An entry that gained a new live session key after
				// the scan could still be deleted here.
				if (subjectMap.remove(subjectKey) != null) {
					removalCounter.incrementAndGet();
					
					Loggers.SESSION_LOG.debug("[SS0210]{} Unregistered orphaned subject key: sub={} slot={}",
						LogUtils.log(subjectKey.getTenantID()), subjectKey.getSubject(), subjectKey.getSessionNumber());
				}
			});
			
			if (removalCounter.get() == 0) {
				Loggers.SESSION_LOG.info("[SS0233] Purged 0 orphaned subject keys");
			} else {
				Loggers.SESSION_LOG.warn("[SS0233] Purged {} orphaned subject keys", removalCounter.get());
			}
			
		} catch (Exception e) {
			Loggers.MAIN_LOG.error("[SS0240] Purge of orphaned subject keys failed: {}", e.getMessage(), e);
		}
	}
	
	
	/**
	 * Applies time defaults (if none specified) for the specified session.
	 *
	 * @param session   The session. Must not be {@code null}.
	 * @param tenantCtx The target tenant. Must not be {@code null}.
	 */
	private void applyTimeDefaults(final SubjectSession session,
                               final TenantContext tenantCtx) {

		TenantConfiguration config = TenantConfiguration.from(tenantCtx);
		
		// A value of zero means unset and is replaced by the tenant default. Any explicit non-zero
		// value is kept.
		if (session.getMaxLifetime() == 0) {
			session.setMaxLifetime(TimeResolver.resolveMaxLifetimeMinutes(session, config));
		}
		
		if (session.getAuthLifetime() == 0) {
			session.setAuthLifetime(TimeResolver.resolveAuthLifetimeMinutes(session, config));
		}
		
		if (session.getMaxIdleTime() == 0L) {
			session.setMaxIdleTime(TimeResolver.resolveMaxIdleTimeMinutes(session, config));
		}
	}
	
	
	@Override 
	public Map.Entry<SID,SubjectSession> add(final SubjectSession session, final TenantContext tenantCtx)
		throws SessionQuotaException {

		Base64URL sidKey = SIDGenerator.generateValue();

		try {
			return add(sidKey, session, tenantCtx);
		} catch (SIDCollisionException e) {
			// The extremely rare collision is treated as a
			// system-level error
			throw new StoreException(e.getMessage(), e);
		}
	}
	
	
	@Override
	public Map.Entry<SID, SubjectSession> add(final Base64URL sidKey, final SubjectSession session, final TenantContext tenantCtx)
		throws SIDCollisionException, SessionQuotaException {

		final TenantConfiguration config = TenantConfiguration.from(tenantCtx);

		final SID sid;

		// Legacy sessions use the raw key as the SID and must be allowed by the tenant
		// configuration. All other sessions get an HMAC-bearing SID.
		if (session.isLegacy()) {
			// Create legacy session
			if (! config.acceptLegacySIDs) {
				throw new IllegalArgumentException("Configuration doesn't permit legacy sessions");
			}
			sid = new SID(sidKey.toString());
		} else {
			sid = applyHMAC(sidKey, tenantCtx);
		}
		
		applyTimeDefaults(session, tenantCtx);
		
		// This is computed once and used both as the index entry lifetime and as the session
		// lifetime, so the two expire together.
		long remainingLifeTimeMinutes = session.computeRemainingLifetime();
		
		// Try to register the subject
		
		int trial = 0;
		
		// Registration is retried until a slot is taken. Each failed pass has already freed
		// orphaned index entries or ended the oldest session, so a later pass can succeed. Between
		// retries another request for the same subject may grab the freed slot first.
		while (! registerSubject(session.getSubject(), sid, session.getContext(), remainingLifeTimeMinutes, tenantCtx)) {
			
			// The sleep runs on trials 0, 10, 20 and so on, so it also runs before the first
			// retry. An interrupt restores the thread's interrupt flag for the caller.
			if (trial % 10 == 0) {
				// Wait every 10 trials to avoid CPU thrashing, in case of overload
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}

			trial++;

			// The store gives up after 101 failed registrations. With 100 ms sleeps on every tenth
			// trial, that is roughly 1.1 s of waiting plus the grid calls.
			if (trial > 100) {
				// We can't cycle forever, give up
				// Each trial tries to free a potential orphaned
				// session index, so this should only happen under
				// a flood of new sessions for the same subject.
				String msg = "Too many concurrent new session requests (DoS attack?): sub=" + session.getSubject();
				Loggers.SESSION_LOG.error("[SS0230]{} {}", LogUtils.log(tenantCtx), msg);
				throw new StoreException(msg);
			}
		}
		
		Loggers.SESSION_LOG.debug("[SS0200]{} Preparing to add session (with defaults applied): {}",
			() -> LogUtils.log(tenantCtx), session::toJSONObject);

		// Store the session
		if (sessionMap.putIfAbsent(sidKey, session, remainingLifeTimeMinutes, session.getMaxIdleTime(), tenantCtx.getTenantID()) != null) {
			// Just in case delete the subject key
			unregisterSubject(session.getSubject(), sidKey, session.getContext(), tenantCtx);
			throw new SIDCollisionException(sid);
		}

		// A session with zero remaining lifetime still passes through the put above, and the
		// caller gets a SID back. The index entry is then dropped, and no added event or metric is
		// emitted.
		if (remainingLifeTimeMinutes == 0) {
			Loggers.SESSION_LOG.warn("[SS0205]{} Session not added, already expired: sub={} ctx={} sid_key={}",
				LogUtils.log(tenantCtx), session.getSubject(), session.getContext(), sidKey);
			// Just in case delete the subject key
			unregisterSubject(session.getSubject(), sidKey, session.getContext(), tenantCtx);

			return new ImmutablePair<>(sid, session);
		}

		Loggers.SESSION_LOG.info("[SS0201]{} Added new session: sub={} ctx={} sid_key={}",
			LogUtils.log(tenantCtx), session.getSubject(), session.getContext(), sidKey);

		meters.newSessions.mark();

		eventDispatcher.dispatchSessionAddNotification(sid, session, tenantCtx);

		return new ImmutablePair<>(sid, session);
	}
	
	
	private Base64URL extractSIDKey(final SID sid, final TenantContext tenantCtx)
		throws InvalidIdentifierException {

		// Legacy SIDs bypass HMAC validation only when the tenant accepts legacy SIDs.
		if (TenantConfiguration.from(tenantCtx).acceptLegacySIDs && LegacyUtils.isLegacySID(sid)) {
			return new Base64URL(sid.toString());
		}

		try {
			return SIDGenerator.from(tenantCtx).validateAndExtractValue(sid);

		} catch (InvalidIdentifierException e) {
			Loggers.SESSION_LOG.warn("[SS0220]{} Invalid SID HMAC: sid={}", LogUtils.log(tenantCtx), sid);
			throw e;
		}
	}


	@Override
	public @Nullable SubjectSession get(final SID sid,
                                        final @Nullable SessionContext ctx,
					final boolean skipLastUsedUpdate,
                                        final TenantContext tenantCtx) {

		Base64URL sidKey;

		try {
			sidKey = extractSIDKey(sid, tenantCtx);
		} catch (InvalidIdentifierException e) {
			return null;
		}

		return get(sidKey, ctx, skipLastUsedUpdate, tenantCtx);
	}


	@Override
	public @Nullable SubjectSession get(final Base64URL sidKey,
			    final SessionContext ctx,
				final boolean skipLastUsedUpdate,
			    final TenantContext tenantCtx) {

		final SubjectSession session = sessionMap.get(sidKey, ctx, skipLastUsedUpdate, tenantCtx.getTenantID());
		if (session == null) {
			return null;
		}

		meters.sessionRetrievals.mark();
		return session;
	}
	
	
	@Override
	public void get(Set<SID> sidSet, BiConsumer<SID, SubjectSession> consumer, TenantContext tenantCtx) {
		
		Set<Base64URL> sessionKeys = new HashSet<>();
		for (SID sid: sidSet) {
			// Unlike lookups by SID, no HMAC validation is done here. Only the key value is
			// extracted.
			sessionKeys.add(SIDGenerator.from(tenantCtx).extractValue(sid));
		}
		
		// The returned SID is rebuilt from the key. Legacy sessions get the raw key, and others
		// get the HMAC form, matching how add() built it.
		sessionMap.get(sessionKeys, (sidKey, session) -> consumer.accept(session.isLegacy() ? new SID(sidKey.toString()) : applyHMAC(sidKey, tenantCtx), session), tenantCtx.getTenantID());
	}
	
	
	@Override
	public void get(final Subject subject,
                    final BiConsumer<SID, SubjectSession> consumer,
                    final TenantContext tenantCtx) {

		TenantConfiguration config = TenantConfiguration.from(tenantCtx);
		
		// Every slot range configured for the tenant is scanned. Index entries whose session is
		// gone are silently skipped.
		for (Range slotRange: Range.resolveAll(config)) {
			for (int n = slotRange.first(); n <= slotRange.last(); n++) {
				SubjectKey testKey = new SubjectKey(subject, n, tenantCtx.getTenantID());
				Base64URL sidKey = subjectMap.get(testKey);
				
				if (sidKey != null) {
					// Got a session key for the subject
					SubjectSession session = sessionMap.get(sidKey, tenantCtx.getTenantID());
					if (session != null) {
						consumer.accept(session.isLegacy() ? new SID(sidKey.toString()) : applyHMAC(sidKey, tenantCtx), session);
					}
				}
			}
		}
	}

	
	@Override
	public void getAll(final BiConsumer<SID, SubjectSession> consumer, final TenantContext tenantCtx) {

		sessionMap.forEachEntry((sidKey, session) -> {
			consumer.accept(session.isLegacy() ? new SID(sidKey.toString()) : applyHMAC(sidKey, tenantCtx), session);
		}, tenantCtx.getTenantID());
	}
	
	
	@Override
	public boolean hasSession(final Subject subject, final TenantContext tenantCtx) {

		TenantConfiguration config = TenantConfiguration.from(tenantCtx);
		
		for (Range slotRange: Range.resolveAll(config)) {
			for (int n = slotRange.first(); n <= slotRange.last(); n++) {
				SubjectKey testKey = new SubjectKey(subject, n, tenantCtx.getTenantID());
				if (subjectMap.containsKey(testKey)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	@Override
	public @Nullable SubjectSession updateSubjectAuthentication(final SID sid,
							    final SubjectAuthentication subjectAuth,
							    final TenantContext tenantCtx) {

		Base64URL sidKey;

		try {
			sidKey = extractSIDKey(sid, tenantCtx);
		} catch (InvalidIdentifierException e) {
			return null;
		}
		
		SubjectSession session = sessionMap.get(sidKey, tenantCtx.getTenantID());
		if (session == null) {
			return null;
		}
		
		// Authentication is only updated for the same subject. A mismatch returns null and the
		// stored session is left unchanged.
		if (! session.getSubject().equals(subjectAuth.getSubject()))  {
			return null;
		}
		
		session.updateSubjectAuthentication(subjectAuth);
		// The change is written back with replace. The modified object is not persisted until this
		// call.
		sessionMap.replace(sidKey, session, tenantCtx.getTenantID());

		meters.sessionAuthUpdates.mark();

		return session;
	}
	
	
	@Override
	public @Nullable SubjectSession updateAuthLifetime(final SID sid, final long authLifetime, final TenantContext tenantCtx) {

		Base64URL sidKey;

		try {
			sidKey = extractSIDKey(sid, tenantCtx);
		} catch (InvalidIdentifierException e) {
			return null;
		}
		
		SubjectSession session = sessionMap.get(sidKey, tenantCtx.getTenantID());
		if (session == null) {
			return null;
		}

		session.setAuthLifetime(authLifetime);
		// An authLifetime of 0 is reset to the tenant default rather than stored as zero.
		applyTimeDefaults(session, tenantCtx);

		sessionMap.replace(sidKey, session, tenantCtx.getTenantID());

		meters.sessionAuthLifetimeUpdates.mark();

		return session;
	}
	
	
	@Override
	public @Nullable SubjectSession updateClaims(final SID sid, final JSONObject claims, final TenantContext tenantCtx) {

		Base64URL sidKey;

		try {
			sidKey = extractSIDKey(sid, tenantCtx);
		} catch (InvalidIdentifierException e) {
			return null;
		}
		
		SubjectSession session = sessionMap.get(sidKey, tenantCtx.getTenantID());
		if (session == null) {
			return null;
		}
		
		session.setClaims(claims);
		sessionMap.replace(sidKey, session, tenantCtx.getTenantID());

		meters.sessionDataUpdates.mark();

		return session;
	}
	
	
	@Override
	public @Nullable SubjectSession updateData(final SID sid, final JSONObject data, final TenantContext tenantCtx) {

		Base64URL sidKey;

		try {
			sidKey = extractSIDKey(sid, tenantCtx);
		} catch (InvalidIdentifierException e) {
			return null;
		}
		
		SubjectSession session = sessionMap.get(sidKey, tenantCtx.getTenantID());
		if (session == null) {
			return null;
		}
		
		session.setData(data);
		sessionMap.replace(sidKey, session, tenantCtx.getTenantID());

		meters.sessionDataUpdates.mark();

		return session;
	}
	
	
	@Override
	public @Nullable SubjectSession update(final SID sid,
					       final SubjectAuthentication subjectAuth,
					       final JSONObject claims,
					       final JSONObject data,
					       final ClientID rpToAdd,
					       final TenantContext tenantCtx) {

		Base64URL sidKey;

		try {
			sidKey = extractSIDKey(sid, tenantCtx);
		} catch (InvalidIdentifierException e) {
			return null;
		}
		
		SubjectSession session = sessionMap.get(sidKey, tenantCtx.getTenantID());
		if (session == null)
			return null;
		
		if (! session.getSubject().equals(subjectAuth.getSubject())) {
			return null;
		}
		
		session.updateSubjectAuthentication(subjectAuth);
		session.setClaims(claims);
		session.setData(data);
		
		// A null client ID leaves the relying parties unchanged.
		if (rpToAdd != null) {
			session.getRelyingParties().add(rpToAdd);
		}
		
		sessionMap.replace(sidKey, session, tenantCtx.getTenantID());

		meters.sessionAuthUpdates.mark();
		meters.sessionDataUpdates.mark();

		return session;
	}
	
	
	@Override
	public @Nullable SubjectSession addRelyingParty(final SID sid, final ClientID clientID, final TenantContext tenantCtx) {

		Base64URL sidKey;

		try {
			sidKey = extractSIDKey(sid, tenantCtx);
		} catch (InvalidIdentifierException e) {
			return null;
		}

		return addRelyingParty(sidKey, clientID, tenantCtx);
	}


	@Override
	public @Nullable SubjectSession addRelyingParty(final Base64URL sidKey, final ClientID clientID, final TenantContext tenantCtx) {

		SubjectSession session = sessionMap.get(sidKey, tenantCtx.getTenantID());
		if (session == null) {
			return null;
		}

		session.getRelyingParties().add(clientID);
		sessionMap.replace(sidKey, session, tenantCtx.getTenantID());
		return session;
	}

	
	@Override
	public @Nullable SubjectSession removeRelyingParty(final SID sid, final ClientID clientID, final TenantContext tenantCtx) {

		Base64URL sidKey;

		try {
			sidKey = extractSIDKey(sid, tenantCtx);
		} catch (InvalidIdentifierException e) {
			return null;
		}
		
		SubjectSession session = sessionMap.get(sidKey, tenantCtx.getTenantID());
		if (session == null) {
			return null;
		}

		session.getRelyingParties().remove(clientID);
		sessionMap.replace(sidKey, session, tenantCtx.getTenantID());

		return session;
	}
	
	
	@Override 
	public SubjectSession end(final SID sid, final @Nullable SessionContext ctx, final TenantContext tenantCtx) {

		Base64URL sidKey;

		try {
			sidKey = extractSIDKey(sid, tenantCtx);
		} catch (InvalidIdentifierException e) {
			return null;
		}

		return end(sidKey, ctx, tenantCtx);
	}


	private SubjectSession end(final Base64URL sidKey, final @Nullable SessionContext ctx, final TenantContext tenantCtx) {

		// With a context given, the session is only ended if it matches that context. The true
		// argument keeps this check from touching the last-used time.
		if (ctx != null) {
			if (sessionMap.get(sidKey, ctx, true, tenantCtx.getTenantID()) == null) {
				return null;
			}
		}

		SubjectSession session = sessionMap.remove(sidKey, tenantCtx.getTenantID());
		if (session == null) {
			return null;
		}

		Loggers.SESSION_LOG.info("[SS0213]{} Ended session: sub={} ctx={} sid_key={}",
			LogUtils.log(tenantCtx), session.getSubject(), session.getContext(), sidKey);

		// The context passed here is the caller's, which may be null. A null context makes
		// unregistration search all slot ranges.
		unregisterSubject(session.getSubject(), sidKey, ctx, tenantCtx);

		meters.sessionClosures.mark();

		eventDispatcher.dispatchSessionRemoveNotification(sidKey, session, tenantCtx.getTenantID());

		return session;
	}
	
	
	@Override
	public void end(final Subject subject, final BiConsumer<SID, SubjectSession> consumer, final TenantContext tenantCtx) {

		get(subject, (key, session) -> {
			// The consumer is called only for sessions actually ended here.
			if (end(key, null, tenantCtx) != null) {
				consumer.accept(key, session);
			}
		}, tenantCtx);
	}
	
	
	@Override
	public void endAll(final BiConsumer<SID, SubjectSession> consumer, final TenantContext tenantCtx) {

		// Sessions that expire or are ended while the keys are being iterated give null and are
		// skipped.
		sessionMap.forEachKey(sidKey -> {
			SubjectSession session = end(sidKey, null, tenantCtx);
			if (session == null) {
				return; // already expired
			}
			
			consumer.accept(session.isLegacy() ? new SID(sidKey.toString()) : applyHMAC(sidKey, tenantCtx), session);
		}, tenantCtx.getTenantID());
	}
	
	
	@Override
	public void clear(final TID tenantID) {
		sessionMap.clear(tenantID);
		subjectMap.clear(tenantID);
	}
    
    
    @Override
	public void getSubjects(final Consumer<Subject> consumer, final TenantContext tenantCtx) {
		
		Set<Subject> outputSubjects = new HashSet<>();

		// Each subject can hold several slot entries, so duplicates are filtered out. The set
		// grows with the number of distinct subjects in the tenant.
		subjectMap.forEachKey(key -> {
			Subject subject = key.getSubject();
			
			if (outputSubjects.contains(subject)) {
				return; // continue
			}
			
			consumer.accept(subject);
			
			outputSubjects.add(subject);
		}, tenantCtx.getTenantID());
	}
	
	
	@Override
	public int countSessions(final Subject subject, final TenantContext tenantCtx) {

		TenantConfiguration config = TenantConfiguration.from(tenantCtx);
		int sessionCount = 0;

		// Index entries are counted even when their session has already gone.
		List<Range> slotRangeList = List.of(
			Range.resolve(SessionContext.DEFAULT, config),
			Range.resolve(SessionContext.NIA, config));
		
		for (Range slotRange: slotRangeList) {
			for (int n = slotRange.first(); n <= slotRange.last(); n++) {
				SubjectKey testKey = new SubjectKey(subject, n, tenantCtx.getTenantID());
				if (subjectMap.containsKey(testKey)) {
					sessionCount++;
				}
			}
		}
		
		return sessionCount;
	}
	
	
	public int countInMemorySessions() {
		return sessionMap.getInMemoryCount();
	}


	@Override
	public int countSessions(final TenantContext tenantCtx) {
		return sessionMap.getCount(tenantCtx.getTenantID());
	}


	@Override
	public EventListeners getEventListeners() {
		return eventDispatcher;
	}

	
	@Override
	public void forcePurge(final boolean sessions, final boolean index, final boolean orphanedIndexKeys) {

		Loggers.SESSION_LOG.info("[SS0221] Forced purge of expired objects: sessions={} index={} orphaned_index_keys={}",
			sessions, index, orphanedIndexKeys);

		if (sessions) {
			sessionMap.forcePurge();
		}

		if (index) {
			subjectMap.forcePurge();
		}

		if (orphanedIndexKeys) {
			purgeOrphanedSubjectKeys();
		}
	}


	@Override
	public SID applyHMAC(final Base64URL sidKey, final TenantContext tenantCtx) {
		return SIDGenerator.from(tenantCtx).applyHMAC(sidKey);
	}
	
	
	public void shutdown() {
		if (orphanedSubjectKeyReaperTimer != null) {
			orphanedSubjectKeyReaperTimer.cancel();
			orphanedSubjectKeyReaperTimer.purge();
		}
	}
}
