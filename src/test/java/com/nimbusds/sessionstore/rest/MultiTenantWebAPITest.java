/*
 * Runs the web application in multi-tenant mode with tenants t1, t2 and t3, and checks how
 * requests are routed to tenants over HTTP. One server is started for the whole class and shared
 * by both tests. Tenant t3 gets a zero maximum lifetime through a tenant-scoped property, while
 * the global sessionStore property carries the same bad value and must not stop the start.
 */
package com.nimbusds.sessionstore.rest;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.nimbusds.sessionstore.rest.WebServer.T2_TOKEN;
import static com.nimbusds.sessionstore.rest.WebServer.TOKEN;
import static org.junit.jupiter.api.Assertions.*;

/** The REST API through the real web.xml, two-tenant sample start plus a tenant t3 with a bad setting. */
class MultiTenantWebAPITest {


	/**
	 * Shared by both tests, so a session created in one test stays in the store for the other.
	 */
	private static WebServer server;


	@BeforeAll
	static void start() throws Exception {
		server = new WebServer(
			"tenantManager.multiTenant", "true",
			"tenantManager.tenants", "t1, t2, t3",
			"tenantManager.tenant.t3.issuer", "https://t3.example.com",
			"tenantManager.tenant.t3.sessionStore.maxLifetime", "0",
			// Must not reach the tenants in a multi-tenant deployment
			"sessionStore.maxLifetime", "0");
	}


	@AfterAll
	static void stop() throws Exception {
		server.close();
	}


	@Test
	void tenantsByHeaderAndSeparate() throws Exception {
		HttpResponse<String> r = server.call(TOKEN, "POST", "/sessions", "{\"sub\":\"alice\",\"auth_time\":1700000000}", "Tenant-ID", "t1");
		assertEquals(201, r.statusCode());
		String sid = r.headers().firstValue("SID").orElseThrow();

		// A tenant can be chosen either by Tenant-ID or by its issuer in an Issuer header; both
		// find the session.
		assertEquals(200, server.call(TOKEN, "GET", "/sessions", null, "SID", sid, "Tenant-ID", "t1").statusCode());
		assertEquals(200, server.call(TOKEN, "GET", "/sessions", null, "SID", sid, "Issuer", "https://t1.example.com").statusCode());

		// The t1 SID is unknown in t2, and t2 counts 0 sessions, so the tenants' stores are
		// separate. The t1 token is refused for t2 with 401.
		assertEquals(404, server.call(T2_TOKEN, "GET", "/sessions", null, "SID", sid, "Issuer", "https://t2.example.com").statusCode());
		assertEquals("0", server.call(T2_TOKEN, "GET", "/sessions/count", null, "Tenant-ID", "t2").body());
		assertEquals(401, server.call(TOKEN, "GET", "/sessions/count", null, "Tenant-ID", "t2").statusCode());

		// No tenant named
		assertEquals(400, server.call(TOKEN, "GET", "/sessions/count", null).statusCode());
		assertEquals(400, server.call(TOKEN, "POST", "/purge", null, "Tenant-ID", "t1").statusCode());
	}


	@Test
	void badTenantSettingFailsOnlyThatTenant() throws Exception {
		// The bad t3 setting shows up as 500 only on t3 requests, while t1 keeps answering 200.
		assertEquals(500, server.call(TOKEN, "GET", "/sessions/count", null, "Tenant-ID", "t3").statusCode());
		assertEquals(200, server.call(TOKEN, "GET", "/sessions/count", null, "Tenant-ID", "t1").statusCode());
	}
}
