/*
 * Checks how sessionStore settings take effect in a single-tenant start, and which values are
 * refused. The first two tests boot the whole web application through WebServer, which sets the
 * given system properties only while the server starts, then observe the effect over HTTP or
 * through the servlet context. The last test builds TenantConfiguration straight from Properties
 * and matches the ending of each ConfigurationException message.
 */
package com.nimbusds.sessionstore.rest;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.sessionstore.TenantConfiguration;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Properties;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The sessionStore.* settings in a single-tenant start: system property overrides and rejected values. */
class ConfigurationWebTest {


	@Test
	void systemPropertiesOverrideInSingleTenantStart() throws Exception {
		// The settings are a quota of one session per subject, logins denied once the quota is
		// used up, legacy SIDs accepted, a second API token given by its hash, and a purge
		// interval of 7.
		try (WebServer server = new WebServer(
			"sessionStore.quotaPerSubject", "1",
			"sessionStore.onQuotaExhaustion", "DENY_LOGIN",
			"sessionStore.acceptLegacySIDs", "true",
			// SHA-256 of "secondary-token"
			"sessionStore.secondaryAPIAccessTokenSHA256", "91f57d60d1f3be61b3928bf2c1c79cece2dc0f6ffcc3c3c390c69738ab1c8d0c",
			"sessionStore.internal.subjectIndexPurgeInterval", "7")) {

			SubjectSessionStore store = (SubjectSessionStore) server.servletContext().getAttribute(Launcher.STORE_CTX_ATTRIBUTE_NAME);
			// The store held in the servlet context reports the interval, showing that the system
			// property reached its internal settings.
			assertEquals(7, store.getInternalConfiguration().subjectIndexPurgeInterval);

			String body = "{\"sub\":\"alice\",\"auth_time\":1700000000}";
			// The second token is accepted, and the subject's first session fits within the quota.
			assertEquals(201, server.call("secondary-token", "POST", "/sessions", body).statusCode());

			HttpResponse<String> r = server.call(WebServer.TOKEN, "POST", "/sessions", body);
			// A second session for the same subject goes past the quota of one; with DENY_LOGIN
			// the add fails with 409.
			assertEquals(409, r.statusCode());
			assertEquals("exhausted_session_quota", ((JSONObject) JSONValue.parse(r.body())).get("error"));

			// A different subject, so the quota is not hit. The given legacy value is returned as
			// the SID, and the session reads back flagged legacy.
			r = server.call(WebServer.TOKEN, "POST", "/sessions", "{\"sub\":\"bob\"}", "Legacy-SID", "legacySID1");
			assertEquals(201, r.statusCode());
			assertEquals("legacySID1", r.headers().firstValue("SID").orElseThrow());
			r = server.call(WebServer.TOKEN, "GET", "/sessions", null, "SID", "legacySID1");
			assertEquals(true, ((JSONObject) JSONValue.parse(r.body())).get("legacy"));
		}
	}


	@Test
	void badValueStopsSingleTenantStart() throws Exception {
		// A zero max lifetime makes the start fail. The web app stays unavailable, keeps the
		// SS0302 error as its cause, and API calls answer 503.
		try (WebServer server = new WebServer("sessionStore.maxLifetime", "0")) {
			assertFalse(server.webApp.isAvailable());
			assertEquals("[SS0302] Couldn't load subject session store configuration: " +
				"The maximum lifetime must not be zero: Property: sessionStore.maxLifetime",
				server.webApp.getUnavailableException().getMessage());
			assertEquals(503, server.call(WebServer.TOKEN, "GET", "/sessions/count", null).statusCode());
		}
	}


	@Test
	void rejectedValues() {
		// Each key is name=value without the sessionStore prefix, and each value is the expected
		// message ending. The cases cover zero, negative, too large and non-numeric values, plus
		// the old plaintext token property.
		Map<String, String> rejected = Map.of(
			"maxLifetime=0", "The maximum lifetime must not be zero: Property: sessionStore.maxLifetime",
			"authLifetime=0", "The authentication lifetime must not be zero: Property: sessionStore.authLifetime",
			"maxIdleTime=0", "The maximum idle time must not be zero: Property: sessionStore.maxIdleTime",
			"quotaPerSubject=0", "The session quota must be a positive integer: Property: sessionStore.quotaPerSubject",
			"quotaPerSubject=26", "The session quota must be less than 25: Property: sessionStore.quotaPerSubject",
			"nativeIdPAppQuotaPerSubject=-1", "The native IdP app session quota must be zero or a positive integer: Property: sessionStore.nativeIdPAppQuotaPerSubject",
			"nativeIdPAppQuotaPerSubject=6", "The native IdP app session quota must be less than 5: Property: sessionStore.nativeIdPAppQuotaPerSubject",
			"quotaPerSubject=five", "Property: sessionStore.quotaPerSubject",
			"apiAccessToken=secret", "Configuration property sessionStore.apiAccessToken no longer supported, use sessionStore.apiAccessTokenSHA256 instead");

		rejected.forEach((setting, message) -> {
			Properties props = new Properties();
			// Splitting on '=' gives the property name and value; none of the values here contain
			// '='.
			props.setProperty("sessionStore." + setting.split("=")[0], setting.split("=")[1]);
			ConfigurationException e = assertThrows(ConfigurationException.class, () -> new TenantConfiguration(props), setting);
			// Only the ending is compared; for the non-numeric quota that ending is just the
			// property name.
			assertTrue(e.getMessage().endsWith(message), e.getMessage());
		});
	}
}
