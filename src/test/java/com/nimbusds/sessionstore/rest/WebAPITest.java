/*
 * Drives the REST API of a single-tenant start with the shipped settings over real HTTP, through
 * one WebServer started for the class. Helpers send requests with the sample token, add a session
 * and return its SID header, and parse JSON object bodies. All tests share one store, so each uses
 * its own subject. The test that counts all sessions empties the store first. A few tests take the
 * store, the tenant resolver or the Infinispan cache manager from the servlet context to check
 * storage directly.
 */
package com.nimbusds.sessionstore.rest;

import com.nimbusds.common.id.SID;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.sessionstore.impl.SessionKey;
import com.nimbusds.sessionstore.impl.SessionMap;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.servlet.TenantManagerLauncher;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.infinispan.commons.dataconversion.MediaType;
import org.infinispan.manager.EmbeddedCacheManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.nimbusds.sessionstore.rest.WebServer.TOKEN;
import static org.junit.jupiter.api.Assertions.*;

/** The REST API through the real web.xml, single-tenant start with the shipped settings. */
class WebAPITest {


	private static WebServer server;


	@BeforeAll
	static void start() throws Exception {
		server = new WebServer();
	}


	@AfterAll
	static void stop() throws Exception {
		server.close();
	}


	/**
	 * Always sends the sample token; extra headers are given as name, value pairs.
	 */
	static HttpResponse<String> call(final String method, final String path, final String body, final String... headers)
		throws Exception {
		return server.call(TOKEN, method, path, body, headers);
	}


	static String add(final String sub, final long creationTime) throws Exception {
		// auth_time is fixed at 1,700,000,000 while the caller passes creation_time. A 201 is
		// required, and the SID comes from the response header.
		HttpResponse<String> r = call("POST", "/sessions", "{\"sub\":\"" + sub + "\",\"auth_time\":1700000000,\"creation_time\":" + creationTime + "}");
		assertEquals(201, r.statusCode());
		return r.headers().firstValue("SID").orElseThrow();
	}


	/**
	 * Casts to JSONObject, so it is only for responses whose body is a JSON object.
	 */
	static JSONObject json(final HttpResponse<String> r) {
		return (JSONObject) JSONValue.parse(r.body());
	}


	@Test
	void banner() throws Exception {
		// No token is sent: the root banner answers without one.
		HttpResponse<String> r = server.call(null, "GET", "/", null);
		assertEquals(200, r.statusCode());
		assertTrue(r.body().startsWith("Web service: OpenID Connect session store"));
	}


	@Test
	void addAndGetBySID() throws Exception {
		String sid = add("alice", Instant.now().getEpochSecond());
		// The dot separates the SID key from its HMAC, as the SID-Key check below also shows.
		assertTrue(sid.contains("."), "HMAC-protected SID");

		HttpResponse<String> r = call("GET", "/sessions", null, "SID", sid);
		assertEquals(200, r.statusCode());
		assertEquals("alice", json(r).get("sub"));
		assertEquals(1700000000L, ((Number) json(r).get("auth_time")).longValue());

		// Key chosen by the caller, then taken
		String body = "{\"sub\":\"alice\",\"auth_time\":1700000000}";
		// The SID-Key header sets the key part before the dot; reusing a key gives 409
		// session_id_collision.
		r = call("POST", "/sessions", body, "SID-Key", "aliceKey");
		assertEquals(201, r.statusCode());
		assertTrue(r.headers().firstValue("SID").orElseThrow().startsWith("aliceKey."));
		r = call("POST", "/sessions", body, "SID-Key", "aliceKey");
		assertEquals(409, r.statusCode());
		assertEquals("session_id_collision", json(r).get("error"));
	}


	@Test
	void getCountAndEndBySubject() throws Exception {
		long now = Instant.now().getEpochSecond();
		// Set.of throws on duplicate elements, so building the set also asserts that the two SIDs
		// differ.
		Set<String> sids = Set.of(add("bob", now), add("bob", now));

		HttpResponse<String> r = call("GET", "/sessions?subject=bob", null);
		assertEquals(200, r.statusCode());
		// A lookup by subject returns a JSON object keyed by SID, and so does the DELETE below
		// with the ended sessions.
		assertEquals(sids, json(r).keySet());
		assertEquals("2", call("GET", "/sessions/count?subject=bob", null).body());

		r = call("DELETE", "/sessions?subject=bob", null);
		assertEquals(200, r.statusCode());
		assertEquals(sids, json(r).keySet());
		assertEquals("0", call("GET", "/sessions/count?subject=bob", null).body());
	}


	@Test
	void allSessionsAndSubjects() throws Exception {
		// The store is emptied first because other tests' sessions share it; quiet=true answers
		// 204 with no body.
		assertEquals(204, call("DELETE", "/sessions?all=true&quiet=true", null).statusCode());
		long now = Instant.now().getEpochSecond();
		Set<String> sids = Set.of(add("carol", now), add("dave", now));

		HttpResponse<String> r = call("GET", "/sessions", null);
		assertEquals(200, r.statusCode());
		assertEquals(sids, json(r).keySet());
		assertEquals("2", call("GET", "/sessions/count", null).body());
		// Subjects come back as a JSON array and are compared as a set, since their order is not
		// asserted.
		assertEquals(Set.of("carol", "dave"), Set.copyOf((JSONArray) JSONValue.parse(call("GET", "/subjects", null).body())));
		assertEquals("2", call("GET", "/subjects/count", null).body());

		r = call("DELETE", "/sessions?all=true", null);
		assertEquals(200, r.statusCode());
		assertEquals(sids, json(r).keySet());
		assertEquals("0", call("GET", "/sessions/count", null).body());

		add("eve", now);
		r = call("DELETE", "/sessions?all=true&quiet=true", null);
		assertEquals(204, r.statusCode());
		assertEquals("", r.body());
		assertEquals("0", call("GET", "/sessions/count", null).body());

		// A DELETE naming no SID, subject or all is refused with 400.
		assertEquals(400, call("DELETE", "/sessions", null).statusCode());
	}


	@Test
	void endBySID() throws Exception {
		String sid = add("frank", Instant.now().getEpochSecond());

		// Ending by SID returns the ended session, after which both GET and DELETE with that SID
		// give 404.
		HttpResponse<String> r = call("DELETE", "/sessions", null, "SID", sid);
		assertEquals(200, r.statusCode());
		assertEquals("frank", json(r).get("sub"));
		assertEquals(404, call("GET", "/sessions", null, "SID", sid).statusCode());
		assertEquals(404, call("DELETE", "/sessions", null, "SID", sid).statusCode());
	}


	@Test
	void updateSubjectAuth() throws Exception {
		String sid = add("grace", Instant.now().getEpochSecond());

		// The update replaces auth_time and acr and answers 204 with no body.
		assertEquals(204, call("PUT", "/sessions/subject-auth", "{\"sub\":\"grace\",\"auth_time\":1700000100,\"acr\":\"2\"}", "SID", sid).statusCode());
		JSONObject session = json(call("GET", "/sessions", null, "SID", sid));
		assertEquals(1700000100L, ((Number) session.get("auth_time")).longValue());
		assertEquals("2", session.get("acr"));

		// Another subject
		assertEquals(404, call("PUT", "/sessions/subject-auth", "{\"sub\":\"mallory\",\"auth_time\":1700000200}", "SID", sid).statusCode());
		// After the update with another subject is refused, the session keeps its original
		// subject.
		assertEquals("grace", json(call("GET", "/sessions", null, "SID", sid)).get("sub"));
	}


	@Test
	void claimsAndData() throws Exception {
		String sid = add("heidi", Instant.now().getEpochSecond());

		// The same checks run for claims and data: PUT sets the member to the given object, and
		// DELETE removes the member entirely.
		for (String member: List.of("claims", "data")) {
			assertEquals(204, call("PUT", "/sessions/" + member, "{\"email\":\"heidi@example.com\"}", "SID", sid).statusCode());
			assertEquals(Map.of("email", "heidi@example.com"), json(call("GET", "/sessions", null, "SID", sid)).get(member));

			assertEquals(204, call("DELETE", "/sessions/" + member, null, "SID", sid).statusCode());
			assertFalse(json(call("GET", "/sessions", null, "SID", sid)).containsKey(member));

			// Missing SID header
			assertEquals(400, call("PUT", "/sessions/" + member, "{}").statusCode());
			assertEquals(400, call("DELETE", "/sessions/" + member, null).statusCode());
		}
	}


	@Test
	void purge() throws Exception {
		// An orphaned subject index entry: its session removed from the session cache
		String sid = add("oscar", Instant.now().getEpochSecond());
		EmbeddedCacheManager cacheManager = (EmbeddedCacheManager) server.servletContext()
			.getAttribute(CacheManagerLauncher.CACHE_MANAGER_CTX_ATTRIBUTE_NAME);
		// Removing the session straight from the Infinispan cache, bypassing the store, leaves its
		// subject index entry behind. The count by subject still reports 1 until the purge. The
		// key uses a null tenant, as in the single-tenant case.
		cacheManager.getCache(SessionMap.NAME).remove(new SessionKey(SIDGenerator.extractSIDKey(new SID(sid)), null));
		assertEquals("1", call("GET", "/sessions/count?subject=oscar", null).body());

		assertEquals(204, call("POST", "/purge", null).statusCode());
		assertEquals("0", call("GET", "/sessions/count?subject=oscar", null).body());
		// Purging again with async=true also answers 204.
		assertEquals(204, call("POST", "/purge?async=true", null).statusCode());
	}


	@Test
	void tokenAndTenantChecks() throws Exception {
		HttpResponse<String> r = server.call(null, "GET", "/sessions/count", null);
		assertEquals(401, r.statusCode());
		assertEquals("missing_token", json(r).get("error"));

		r = server.call("wrong", "GET", "/sessions/count", null);
		assertEquals(401, r.statusCode());
		assertEquals("invalid_token", json(r).get("error"));

		// An unknown Tenant-ID is refused with 400 invalid_request, even in a single-tenant start.
		r = call("GET", "/sessions/count", null, "Tenant-ID", "unknown");
		assertEquals(400, r.statusCode());
		assertEquals("invalid_request", json(r).get("error"));
	}


	@Test
	void badSIDsAndBodies() throws Exception {
		String sid = add("ivan", Instant.now().getEpochSecond());
		// Keeps the key and the dot but replaces the HMAC with a fixed string; the mismatch
		// answers 404.
		String badHMAC = sid.substring(0, sid.indexOf('.') + 1) + "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
		assertEquals(404, call("GET", "/sessions", null, "SID", badHMAC).statusCode());

		assertEquals(400, call("POST", "/sessions", "{not json").statusCode());
		// A body without sub, and a claims body that is an array rather than an object, both give
		// 400.
		assertEquals(400, call("POST", "/sessions", "{\"auth_time\":1700000000}").statusCode());
		assertEquals(400, call("PUT", "/sessions/claims", "[]", "SID", sid).statusCode());

		// Legacy SIDs not accepted by the shipped settings
		HttpResponse<String> r = call("POST", "/sessions", "{\"sub\":\"ivan\"}", "Legacy-SID", "legacySID1");
		// The shipped settings refuse legacy SIDs, and the error description says so.
		assertEquals(400, r.statusCode());
		assertTrue(json(r).get("error_description").toString().contains("legacy"));
	}


	@Test
	void sessionReadBackThroughProtoStream() throws Exception {
		// Uses the store directly, with the tenant context resolved for a null TID, which is the
		// single-tenant case.
		SubjectSessionStore store = (SubjectSessionStore) server.servletContext().getAttribute(Launcher.STORE_CTX_ATTRIBUTE_NAME);
		TenantContext tenantCtx = ((TenantResolver) server.servletContext()
			.getAttribute(TenantManagerLauncher.TENANT_RESOLVER_CTX_ATTRIBUTE_NAME)).resolveTenantContext((TID) null);

		SubjectSession session = SubjectSession.parse("{\"sub\":\"ken\",\"auth_time\":1700000000,\"amr\":[\"pwd\"]," +
			"\"claims\":{\"email\":\"ken@example.com\"},\"data\":{\"n\":1},\"rps\":[\"client-1\"]}");
		Map.Entry<SID, SubjectSession> added = store.add(session, tenantCtx);

		SubjectSession readBack = store.get(added.getKey(), null, true, tenantCtx);
		// The session read back is a different instance, yet it matches the original in JSON form.
		assertNotSame(session, readBack);
		assertEquals(session.toJSONObject(), readBack.toJSONObject());

		EmbeddedCacheManager cacheManager = (EmbeddedCacheManager) server.servletContext()
			.getAttribute(CacheManagerLauncher.CACHE_MANAGER_CTX_ATTRIBUTE_NAME);
		// Views the session cache in its storage format: the media type is ProtoStream and each
		// stored value is a byte array.
		var stored = cacheManager.getCache(SessionMap.NAME).getAdvancedCache().withStorageMediaType();
		assertEquals(MediaType.APPLICATION_PROTOSTREAM, stored.getValueDataConversion().getStorageMediaType());
		assertFalse(stored.values().isEmpty());
		stored.values().forEach(value -> assertInstanceOf(byte[].class, value));
	}
}
