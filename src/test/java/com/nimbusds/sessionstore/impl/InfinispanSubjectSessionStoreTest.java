/*
 * Tests InfinispanSubjectSessionStore end to end on caches started from infinispan.xml. Each test
 * gets a fresh cache manager whose time service is swapped for one shifted by clockOffset, so
 * expiry is tested by moving the clock forward rather than by sleeping. Tenants are loaded through
 * tenants(), and sessions are added, read, updated and ended through the store. The raw session
 * cache (SessionKey to session) and subject index cache (SubjectKey of subject, slot and tenant to
 * SID key) are read or altered directly to check slot layout, orphan handling and purges.
 */
package com.nimbusds.sessionstore.impl;

import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.sessionstore.InternalConfiguration;
import com.nimbusds.sessionstore.SIDCollisionException;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.TenantConfiguration;
import com.nimbusds.sessionstore.events.SessionAddedEvent;
import com.nimbusds.sessionstore.events.SessionAddedEventListener;
import com.nimbusds.sessionstore.events.SessionRemovedEvent;
import com.nimbusds.sessionstore.events.SessionRemovedEventListener;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantManager;
import com.nimbusds.tenants.manager.TenantResolver;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import net.minidev.json.JSONObject;

import org.infinispan.Cache;
import org.infinispan.commons.time.DefaultTimeService;
import org.infinispan.commons.time.TimeService;
import org.infinispan.factories.GlobalComponentRegistry;
import org.infinispan.factories.impl.BasicComponentRegistry;
import org.infinispan.manager.DefaultCacheManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Tests of the store jobs through InfinispanSubjectSessionStore on the project's infinispan.xml. */
class InfinispanSubjectSessionStoreTest {


	private static final Subject ALICE = new Subject("alice");


	private static final Subject BOB = new Subject("bob");


	/** Offset of Infinispan's clock, in milliseconds. */
	private final AtomicLong clockOffset = new AtomicLong();


	/**
	 * Recreated for every test in setUp and stopped in tearDown, so no sessions or clock shift
	 * carry over between tests.
	 */
	private DefaultCacheManager cacheManager;


	private InfinispanSubjectSessionStore store;


	/**
	 * Direct handles on the two caches behind the store, used to inspect or remove entries without
	 * going through the store's own rules.
	 */
	private Cache<SessionKey, SubjectSession> sessionCache;


	private Cache<SubjectKey, Base64URL> subjectCache;


	@BeforeEach
	void setUp() throws Exception {
		cacheManager = new DefaultCacheManager("infinispan.xml");
		// Infinispan's clock, moved forward by clockOffset
		TimeService clock = new DefaultTimeService() {
			// Wall-clock time is in milliseconds and takes the offset as is, while time() is in
			// nanoseconds and needs it converted. For example, an offset of 90_000 adds
			// 90_000_000_000 ns. instant() is built from wallClockTime(), so all three readings
			// agree.
			@Override public long wallClockTime() { return super.wallClockTime() + clockOffset.get(); }
			@Override public long time() { return super.time() + TimeUnit.MILLISECONDS.toNanos(clockOffset.get()); }
			@Override public Instant instant() { return Instant.ofEpochMilli(wallClockTime()); }
		};
		GlobalComponentRegistry gcr = cacheManager.getGlobalComponentRegistry();
		// The replacement clock is registered and then rewired into the global and named component
		// registries. This is done before the store and caches are obtained, so expiry checks use
		// the shifted clock.
		gcr.getComponent(BasicComponentRegistry.class).replaceComponent(TimeService.class.getName(), clock, true);
		gcr.rewire();
		gcr.rewireNamedRegistries();
		// Empty properties give the store its internal defaults; orphanedSubjectKeyPurge builds a
		// second store with a purge interval set.
		store = new InfinispanSubjectSessionStore(new InternalConfiguration(new Properties()), cacheManager);
		sessionCache = cacheManager.getCache(SessionMap.NAME);
		subjectCache = cacheManager.getCache(SubjectMap.NAME);
	}


	@AfterEach
	void tearDown() {
		// The store is shut down before the cache manager it uses is stopped.
		store.shutdown();
		cacheManager.stop();
	}


	/** Loads the tenants: the single tenant "default", or t1 and t2; settings "tenantID.key=value". */
	private static TenantResolver tenants(final boolean multiTenant, final String... settings) {
		// Every run defines the tenants default, t1 and t2, each with an issuer and a key set
		// file. The multi-tenant flag decides which of them resolve.
		Properties props = new Properties();
		props.setProperty("tenantManager.multiTenant", Boolean.toString(multiTenant));
		props.setProperty("tenantManager.tenants", "t1, t2");
		for (String id: List.of("default", "t1", "t2")) {
			props.setProperty("tenantManager.tenant." + id + ".issuer", "https://" + id + ".example.com");
			props.setProperty("tenantManager.tenant." + id + ".op.jwkSetFile", "/jwkSet.json");
		}
		for (String s: settings) {
			// Each setting is split at its first '=' and prefixed. For example,
			// "t1.sessionStore.quotaPerSubject=2" sets
			// tenantManager.tenant.t1.sessionStore.quotaPerSubject to 2.
			props.setProperty("tenantManager.tenant." + s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		}
		return TenantManager.load(props);
	}


	private static TenantContext singleTenant(final String... settings) throws Exception {
		// A null tenant ID resolves the single tenant's context.
		return tenants(false, settings).resolveTenantContext((TID) null);
	}


	/**
	 * The backdated creation time lets the CLOSE_OLD_SESSION check give sessions a known age
	 * order.
	 */
	private static SubjectSession session(final Subject subject, final SessionContext ctx, final long createdSecondsAgo) {
		return new SubjectSession.Builder(subject)
			.context(ctx)
			.creationTime(Instant.now().minusSeconds(createdSecondsAgo))
			.build();
	}


	private static void await(final BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times, 50 ms apart, which is about 5 seconds. The final assertion then
		// fails if the condition never turned true.
		for (int i = 0; i < 100 && ! condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}


	@Test
	void addAndGetBySID() throws Exception {
		TenantContext tenant = singleTenant();
		Map.Entry<SID, SubjectSession> added = store.add(new SubjectSession(ALICE), tenant);

		SubjectSession found = store.get(added.getKey(), null, false, tenant);
		assertEquals(ALICE, found.getSubject());
		// The session was added without a max lifetime, so it takes the tenant default.
		assertEquals(TenantConfiguration.DEFAULT_MAX_LIFETIME, found.getMaxLifetime());
		// The session returned by add and the one read back serialise to the same JSON.
		assertEquals(found.toJSONString(), added.getValue().toJSONString());
	}


	@Test
	void quotaRulesPerContext() throws Exception {
		// t1 denies new logins and t2 closes old sessions, both with a default-context quota of 2.
		// The native IdP app quota is left at its default, which the assertion below shows to be
		// 1.
		TenantResolver resolver = tenants(true,
			"t1.sessionStore.quotaPerSubject=2", "t1.sessionStore.onQuotaExhaustion=DENY_LOGIN",
			"t2.sessionStore.quotaPerSubject=2", "t2.sessionStore.onQuotaExhaustion=CLOSE_OLD_SESSION");
		TenantContext t1 = resolver.resolveTenantContext(new TID("t1"));
		TID tid1 = t1.getTenantID();

		// DEFAULT takes slots 1..2, NIA slot 26 (default quota 1), each with its own quota
		SID first = store.add(session(ALICE, SessionContext.DEFAULT, 0), t1).getKey();
		store.add(session(ALICE, SessionContext.DEFAULT, 0), t1);
		SID nia = store.add(session(ALICE, SessionContext.NIA, 0), t1).getKey();
		for (int slot: List.of(1, 2, 26)) {
			assertTrue(subjectCache.containsKey(new SubjectKey(ALICE, slot, tid1)));
		}
		// The count covers both contexts: 2 default sessions plus 1 native app session.
		assertEquals(3, store.countSessions(ALICE, t1));

		// Each context is checked against its own quota, and the message reports that quota: 2 for
		// the default context and 1 for the native app context.
		SessionQuotaException e = assertThrows(SessionQuotaException.class, () -> store.add(session(ALICE, SessionContext.DEFAULT, 0), t1));
		assertEquals("Session quota of 2 exhausted for subject alice", e.getMessage());
		e = assertThrows(SessionQuotaException.class, () -> store.add(session(ALICE, SessionContext.NIA, 0), t1));
		assertEquals("Session quota of 1 exhausted for subject alice", e.getMessage());

		// An orphaned index entry is freed before the quota applies
		sessionCache.remove(new SessionKey(SIDGenerator.extractSIDKey(first), tid1));
		// Slot 1 pointed at a session that no longer exists. The new session takes slot 1 instead
		// of being denied.
		SID third = store.add(session(ALICE, SessionContext.DEFAULT, 0), t1).getKey();
		assertEquals(SIDGenerator.extractSIDKey(third), subjectCache.get(new SubjectKey(ALICE, 1, tid1)));

		// get and end with a context refuse a session of another context
		assertNull(store.get(nia, SessionContext.DEFAULT, false, t1));
		assertNull(store.end(nia, SessionContext.DEFAULT, t1));
		assertNotNull(store.get(nia, SessionContext.NIA, false, t1));
		assertNotNull(store.end(nia, SessionContext.NIA, t1));
		// Ending the native app session also frees its slot 26 in the subject index.
		assertFalse(subjectCache.containsKey(new SubjectKey(ALICE, 26, tid1)));

		// CLOSE_OLD_SESSION ends the oldest and adds the new one
		TenantContext t2 = resolver.resolveTenantContext(new TID("t2"));
		// With a quota of 2, the third add ends the session created 120 seconds ago. The
		// 60-second-old one and the new one are kept.
		SID oldest = store.add(session(BOB, SessionContext.DEFAULT, 120), t2).getKey();
		SID older = store.add(session(BOB, SessionContext.DEFAULT, 60), t2).getKey();
		SID newest = store.add(session(BOB, SessionContext.DEFAULT, 0), t2).getKey();
		assertNull(store.get(oldest, null, false, t2));
		assertNotNull(store.get(older, null, false, t2));
		assertNotNull(store.get(newest, null, false, t2));
		assertEquals(2, store.countSessions(BOB, t2));
	}


	@Test
	void sidRules() throws Exception {
		TenantResolver resolver = tenants(true, "t1.sessionStore.acceptLegacySIDs=true");
		TenantContext t1 = resolver.resolveTenantContext(new TID("t1"));
		TenantContext t2 = resolver.resolveTenantContext(new TID("t2"));

		// A SID whose HMAC doesn't match is not found
		SID sid = store.add(new SubjectSession(ALICE), t1).getKey();
		String value = sid.getValue();
		// Keeps the SID value up to and including its first dot and replaces what follows with a
		// random value. The key part is unchanged, but the store must reject the SID.
		SID badHMAC = new SID(value.substring(0, value.indexOf('.') + 1) + SIDGenerator.generateValue());
		assertNull(store.get(badHMAC, null, false, t1));
		assertNull(store.end(badHMAC, null, t1));
		assertNotNull(store.get(sid, null, false, t1));

		// A caller's SID key collision
		Base64URL sidKey = SIDGenerator.generateValue();
		// The SID key is supplied by the caller here. A second add with the same key throws,
		// leaves no session for BOB and keeps ALICE's session.
		store.add(sidKey, new SubjectSession(ALICE), t1);
		assertThrows(SIDCollisionException.class, () -> store.add(sidKey, new SubjectSession(BOB), t1));
		assertFalse(store.hasSession(BOB, t1));
		assertEquals(ALICE, store.get(sidKey, null, false, t1).getSubject());

		// Legacy SIDs only where the tenant accepts them
		Base64URL legacyKey = SIDGenerator.generateValue();
		SubjectSession legacy = new SubjectSession(BOB);
		legacy.setLegacy(true);
		// t2 has no acceptLegacySIDs setting, so it refuses a legacy session. t1, which accepts
		// them, stores it under the bare key with no dot suffix.
		assertThrows(IllegalArgumentException.class, () -> store.add(legacyKey, legacy, t2));
		SID legacySID = store.add(legacyKey, legacy, t1).getKey();
		assertEquals(legacyKey.toString(), legacySID.getValue());
		assertTrue(store.get(legacySID, null, false, t1).isLegacy());
		Map<SID, SubjectSession> found = new HashMap<>();
		// The bulk lookup finds the legacy SID as well.
		store.get(Set.of(legacySID), found::put, t1);
		assertEquals(Set.of(legacySID), found.keySet());

		// Two tenants never see each other's sessions
		assertNull(store.get(sid, null, false, t2));
		assertNull(store.end(sid, null, t2));
		assertFalse(store.hasSession(ALICE, t2));
		assertEquals(0, store.countSessions(t2));
		assertEquals(0, store.countSubjects(t2));
		// t1 holds 3 sessions: the generated SID, the caller's key (both ALICE) and the legacy one
		// (BOB).
		assertEquals(3, store.countSessions(t1));
		store.clear(t2.getTenantID());
		// Clearing t2 leaves t1's two subjects, ALICE and BOB, in place.
		assertEquals(2, store.countSubjects(t1));
	}


	@Test
	void updatesQueriesAndEnds() throws Exception {
		// authLifetime 99 is the value that updateAuthLifetime with 0 falls back to below.
		TenantContext tenant = singleTenant("default.sessionStore.authLifetime=99");
		SID sid = store.add(new SubjectSession(ALICE), tenant).getKey();
		SID other = store.add(new SubjectSession(ALICE), tenant).getKey();
		SID bobs = store.add(new SubjectSession(BOB), tenant).getKey();
		JSONObject claims = new JSONObject(Map.of("email", "alice@example.com"));
		JSONObject data = new JSONObject(Map.of("n", "1"));

		SubjectAuthentication newAuth = new SubjectAuthentication(ALICE, Instant.now().plusSeconds(60));
		// An authentication for another subject is refused with null, while the matching one is
		// applied.
		assertNull(store.update(sid, new SubjectAuthentication(BOB), claims, data, new ClientID("rp1"), tenant));
		assertNotNull(store.update(sid, newAuth, claims, data, new ClientID("rp1"), tenant));
		SubjectSession s = store.get(sid, null, false, tenant);
		// Times are compared to the second, so the stored authentication time may lose sub-second
		// precision.
		assertEquals(newAuth.getTime().getEpochSecond(), s.getSubjectAuthentication().getTime().getEpochSecond());
		assertEquals(claims, s.getClaims());
		assertEquals(data, s.getData());
		assertEquals(Set.of(new ClientID("rp1")), s.getRelyingParties());

		assertNull(store.updateSubjectAuthentication(sid, new SubjectAuthentication(BOB), tenant));
		assertEquals(ALICE, store.get(sid, null, false, tenant).getSubject());
		SubjectAuthentication laterAuth = new SubjectAuthentication(ALICE, Instant.now().plusSeconds(120));
		store.updateSubjectAuthentication(sid, laterAuth, tenant);
		assertEquals(laterAuth.getTime().getEpochSecond(), store.get(sid, null, false, tenant).getSubjectAuthentication().getTime().getEpochSecond());

		store.updateAuthLifetime(sid, 5, tenant);
		assertEquals(5, store.get(sid, null, false, tenant).getAuthLifetime());
		// An auth lifetime of 0 makes the session report the tenant's 99 again.
		store.updateAuthLifetime(sid, 0, tenant);
		assertEquals(99, store.get(sid, null, false, tenant).getAuthLifetime());

		// A null claims object removes the claims, as the assertion below checks.
		store.updateClaims(sid, null, tenant);
		store.updateData(sid, new JSONObject(Map.of("n", "2")), tenant);
		store.addRelyingParty(sid, new ClientID("rp2"), tenant);
		store.removeRelyingParty(sid, new ClientID("rp1"), tenant);
		s = store.get(sid, null, false, tenant);
		assertNull(s.getClaims());
		assertEquals(new JSONObject(Map.of("n", "2")), s.getData());
		assertEquals(Set.of(new ClientID("rp2")), s.getRelyingParties());

		Map<SID, SubjectSession> found = new HashMap<>();
		// The third SID has a random key with a ".x" suffix and matches no session. It is skipped,
		// and only the two found sessions reach the consumer.
		store.get(Set.of(sid, bobs, new SID(SIDGenerator.generateValue() + ".x")), found::put, tenant);
		assertEquals(Set.of(sid, bobs), found.keySet());

		assertTrue(store.hasSession(ALICE, tenant));
		assertEquals(2, store.countSessions(ALICE, tenant));
		assertEquals(3, store.countSessions(tenant));
		// There are 2 subjects: ALICE with 2 sessions and BOB with 1.
		assertEquals(2, store.countSubjects(tenant));
		List<Subject> subjects = new ArrayList<>();
		store.getSubjects(subjects::add, tenant);
		assertEquals(Set.of(ALICE, BOB), Set.copyOf(subjects));

		Map<SID, SubjectSession> ended = new HashMap<>();
		// Ending by subject passes each ended session to the consumer and leaves BOB's session in
		// place.
		store.end(ALICE, ended::put, tenant);
		assertEquals(Set.of(sid, other), ended.keySet());
		assertFalse(store.hasSession(ALICE, tenant));
		assertEquals(1, store.countSessions(tenant));

		ended.clear();
		store.endAll(ended::put, tenant);
		assertEquals(Set.of(bobs), ended.keySet());
		assertEquals(0, store.countSessions(tenant));
		assertEquals(0, store.countSubjects(tenant));

		store.add(new SubjectSession(BOB), tenant);
		// A null tenant ID clears the store for the single tenant as well.
		store.clear(null);
		assertEquals(0, store.countSessions(tenant));
		assertFalse(store.hasSession(BOB, tenant));
	}


	@Test
	void eventsAndExpiry() throws Exception {
		TenantContext tenant = singleTenant();
		BlockingQueue<SessionAddedEvent> added = new LinkedBlockingQueue<>();
		BlockingQueue<SessionRemovedEvent> removed = new LinkedBlockingQueue<>();
		store.getEventListeners().add((SessionAddedEventListener) added::add);
		store.getEventListeners().add((SessionRemovedEventListener) removed::add);

		SID sid = store.add(new SubjectSession(ALICE), tenant).getKey();
		// Each poll has a timeout, so a notification that never arrives fails the test instead of
		// hanging it.
		SessionAddedEvent addedEvent = added.poll(5, TimeUnit.SECONDS);
		assertEquals(sid, addedEvent.getSessionID());
		assertEquals(tenant.getIssuer(), addedEvent.getIssuer());
		store.end(sid, null, tenant);
		assertEquals(SIDGenerator.extractSIDKey(sid), removed.poll(5, TimeUnit.SECONDS).getSIDKey());

		// One session limited by its max lifetime, one by its max idle time (minutes)
		SID lifeLimited = store.add(new SubjectSession.Builder(ALICE).maxLifetime(1).maxIdleTime(60).build(), tenant).getKey();
		SID idleLimited = store.add(new SubjectSession.Builder(BOB).maxLifetime(60).maxIdleTime(1).build(), tenant).getKey();
		// Only lifeLimited's added event is taken here; idleLimited's event stays queued.
		assertEquals(SIDGenerator.extractSIDKey(lifeLimited), added.poll(5, TimeUnit.SECONDS).getSIDKey());
		assertNotNull(store.get(lifeLimited, null, false, tenant));
		// BOB has no other session, so his only index entry is in slot 1 with no tenant.
		SubjectKey bobsIndexKey = new SubjectKey(BOB, 1, null);
		// At 45 s neither limit is reached. The read of idleLimited restarts its one-minute idle
		// timer at 45 s.
		clockOffset.set(45_000);
		assertNotNull(store.get(idleLimited, null, false, tenant));

		// At 90 s, lifeLimited is past its 1 minute (60 s) max lifetime. idleLimited has been idle
		// 45 s, under 60 s, so it and BOB's index entry stay.
		clockOffset.set(90_000);
		store.forcePurge(true, false, false);
		assertEquals(SIDGenerator.extractSIDKey(lifeLimited), removed.poll(5, TimeUnit.SECONDS).getSIDKey());
		assertNull(store.get(lifeLimited, null, false, tenant));
		assertTrue(subjectCache.containsKey(bobsIndexKey));

		// At 170 s, idleLimited has been idle 125 s, over 60 s, so the purge removes it along with
		// BOB's index entry.
		clockOffset.set(170_000);
		store.forcePurge(true, true, false);
		SessionRemovedEvent expired = removed.poll(5, TimeUnit.SECONDS);
		assertEquals(SIDGenerator.extractSIDKey(idleLimited), expired.getSIDKey());
		// The removal event carries the removed session, not just its key.
		assertEquals(BOB, expired.getSession().getSubject());
		assertNull(store.get(idleLimited, null, false, tenant));
		assertFalse(subjectCache.containsKey(bobsIndexKey));
		assertEquals(0, store.countSessions(tenant));

		// An update keeps the remaining max lifetime
		SubjectSession older = new SubjectSession.Builder(ALICE)
			.creationTime(Instant.now().minus(40, ChronoUnit.MINUTES))
			.maxLifetime(60)
			.build();
		SID updated = store.add(older, tenant).getKey();
		store.updateData(updated, new JSONObject(Map.of("n", "1")), tenant);
		long lifespan = sessionCache.getAdvancedCache().getCacheEntry(new SessionKey(SIDGenerator.extractSIDKey(updated), null)).getLifespan();
		assertTrue(lifespan <= TimeUnit.MINUTES.toMillis(20), "lifespan " + lifespan);

		// Listeners registered and removed while events are dispatched
		EventDispatcher dispatcher = new EventDispatcher();
		for (int i = 0; i < 20; i++) {
			dispatcher.add((SessionAddedEventListener) event -> {});
		}
		SessionAddedEventListener extra = event -> {};
		Thread registrar = new Thread(() -> {
			for (int i = 0; i < 500; i++) {
				dispatcher.add(extra);
				dispatcher.remove(extra);
			}
		});
		registrar.start();
		try {
			while (registrar.isAlive()) {
				dispatcher.dispatchSessionAddNotification(sid, older, tenant);
			}
		} finally {
			// The registrar thread is joined before the dispatcher is shut down, even if dispatch
			// threw.
			registrar.join();
			dispatcher.shutdown();
		}
	}


	@Test
	void orphanedSubjectKeyPurge() throws Exception {
		TenantContext tenant = singleTenant();
		SubjectKey indexKey = new SubjectKey(ALICE, 1, null);
		SID sid = store.add(new SubjectSession(ALICE), tenant).getKey();
		// Removing the session straight from the cache leaves its slot 1 index entry pointing at
		// nothing.
		sessionCache.remove(new SessionKey(SIDGenerator.extractSIDKey(sid), null));
		// A purge with only the first two flags leaves the orphaned index entry. The call with
		// only the third flag removes it.
		store.forcePurge(true, true, false);
		assertTrue(subjectCache.containsKey(indexKey));
		store.forcePurge(false, false, true);
		assertFalse(subjectCache.containsKey(indexKey));

		// By timer, every second
		Properties props = new Properties();
		props.setProperty("sessionStore.internal.subjectIndexPurgeInterval", "1");
		// A second store on the same cache manager with its own purge timer. It is shut down in
		// finally so the timer stops even if the wait fails.
		InfinispanSubjectSessionStore timed = new InfinispanSubjectSessionStore(new InternalConfiguration(props), cacheManager);
		try {
			sid = timed.add(new SubjectSession(ALICE), tenant).getKey();
			sessionCache.remove(new SessionKey(SIDGenerator.extractSIDKey(sid), null));
			assertTrue(subjectCache.containsKey(indexKey));
			// Waits up to about 5 seconds for the timer to remove the orphaned entry.
			await(() -> ! subjectCache.containsKey(indexKey));
		} finally {
			timed.shutdown();
		}
	}
}
