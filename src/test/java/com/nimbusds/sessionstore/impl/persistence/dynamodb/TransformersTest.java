/*
 * Converts subject sessions and subject index entries to DynamoDB items and back, and checks what
 * those items hold. Each pass first calls deploy, which loads the tenant setup for the whole
 * process, and only then builds a transformer. The multi-tenant flag decides whether keys carry a
 * tenant ID, stored in a tid attribute that also becomes the range key. The flag passed to init
 * decides whether a ttl attribute is written, and its value is checked against the fixed instant
 * T.
 */
package com.nimbusds.sessionstore.impl.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.InternalMetadataBuilder;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.impl.SessionKey;
import com.nimbusds.sessionstore.impl.SubjectKey;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.time.Instant;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import net.minidev.json.JSONObject;

import org.infinispan.persistence.spi.PersistenceException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Tests of the DynamoDB transformers. */
class TransformersTest {


	/**
	 * Fixed instant, so creation times, authentication times and the expected ttl values are
	 * reproducible; the expected ttl is T plus 3600 seconds, 1,700,003,600.
	 */
	private static final Instant T = Instant.ofEpochSecond(1_700_000_000);


	/** Loads a single- or multi-tenant deployment, returns the tenant of the keys. */
	private static TID deploy(final boolean multiTenant) {
		Properties p = new Properties();
		p.setProperty("tenantManager.multiTenant", "" + multiTenant);
		p.setProperty("tenantManager.tenant.default.issuer", "https://op.example.com");
		p.setProperty("tenantManager.tenants", "t1");
		p.setProperty("tenantManager.tenant.t1.issuer", "https://t1.example.com");
		// Both modes load the same tenant names and issuers, and only the multiTenant flag
		// differs. This is the state the transformer's range key and tid attribute are checked
		// against afterwards.
		TenantManager.load(p);
		// A null tenant ID is the single-tenant case, for which the assertions expect no tid
		// attribute and no range key.
		return multiTenant ? new TID("t1") : null;
	}


	/**
	 * Returns the same instance, so construction and init fit in one expression. The lambda
	 * returns the ttl flag, which the tests tie to whether a ttl attribute is written.
	 */
	private static <T extends DynamoDBItemTransformer<?,?>> T init(final T t, final boolean ttl) {
		t.init(() -> ttl);
		return t;
	}


	@Test
	void sessionRoundTripKeepsEveryFieldAndTenant() {
		// Claims, data, two AMRs and two relying parties are filled in, so every optional session
		// field takes part in the round trip.
		JSONObject claims = new JSONObject();
		claims.put("email", "alice@example.com");
		JSONObject data = new JSONObject();
		data.put("ip", "192.0.2.1");
		SubjectSession session = new SubjectSession(
			new SubjectAuthentication(new Subject("alice"), T.minusSeconds(5), new ACR("loa2"), List.of(new AMR("pwd"), new AMR("otp"))),
			T, SessionContext.NIA, new Base64URL("a".repeat(43)), new Base64URL("b".repeat(43)), 60, 30, 15, claims, data);
		// Relying parties are added out of alphabetical order; comparing copied lists later checks
		// that their iteration order survives the conversion.
		session.getRelyingParties().addAll(List.of(new ClientID("rp2"), new ClientID("rp1")));
		// Created at 1,700,000,000,000 ms and last used 7 s later, with a 60-minute lifespan and a
		// 15-minute max idle; all four values must come back unchanged.
		var md = new InternalMetadataBuilder().created(T.toEpochMilli()).lastUsed(T.plusSeconds(7).toEpochMilli())
			.lifespan(60, TimeUnit.MINUTES).maxIdle(15, TimeUnit.MINUTES).build();
		Base64URL sidKey = new Base64URL("c2lk");

		for (boolean multiTenant: new boolean[]{false, true}) {
			TID tid = deploy(multiTenant);
			SubjectSessionTransformer t = init(new SubjectSessionTransformer(), false);
			Item item = t.toItem(new InfinispanEntry<>(new SessionKey(sidKey, tid), session, md));
			assertEquals(multiTenant ? "t1" : null, item.getString("tid"));
			assertEquals(multiTenant ? "tid" : null, t.getRangeKeyAttributeName());

			var entry = t.toInfinispanEntry(item);
			assertEquals(new SessionKey(sidKey, tid), entry.getKey());
			// The entry read back holds a new session object, so the two sessions are compared
			// through their JSON form.
			assertEquals(session.toJSONObject(), entry.getValue().toJSONObject());
			assertEquals(List.copyOf(session.getRelyingParties()), List.copyOf(entry.getValue().getRelyingParties()));
			var md2 = entry.getMetadata();
			// Wrapping the four metadata values in one list lets a single assertion cover them
			// all.
			assertEquals(List.of(md.created(), md.lastUsed(), md.lifespan(), md.maxIdle()),
				List.of(md2.created(), md2.lastUsed(), md2.lifespan(), md2.maxIdle()));
		}
	}


	@Test
	void sessionTTLAndDefaultContext() {
		deploy(false);
		// Max lifetimes of 60, 0 and -1 minutes: only the positive one may produce a ttl
		// attribute, and only when TTL is switched on.
		for (long maxLife: new long[]{60, 0, -1}) {
			SubjectSession session = new SubjectSession(new SubjectAuthentication(new Subject("bob"), T), T, maxLife, 0, 0, null, null);
			// The metadata is null, so the expected ttl comes from the session's creation time:
			// 1,700,000,000 + 60 × 60 = 1,700,003,600.
			InfinispanEntry<SessionKey, SubjectSession> entry = new InfinispanEntry<>(new SessionKey(new Base64URL("c2lk"), null), session, null);
			for (boolean ttl: new boolean[]{false, true}) {
				Item item = init(new SubjectSessionTransformer(), ttl).toItem(entry);
				assertEquals(ttl && maxLife > 0, item.hasAttribute("ttl"), maxLife + " " + ttl);
				if (item.hasAttribute("ttl")) {
					assertEquals(T.getEpochSecond() + 3600, item.getLong("ttl"));
				}
				// The session was built without a context, so no ctx attribute is written, and
				// reading the item back yields SessionContext.DEFAULT.
				assertFalse(item.hasAttribute("ctx"));
				// A fresh transformer reads the item, so decoding does not depend on the instance
				// that wrote it.
				assertEquals(SessionContext.DEFAULT, init(new SubjectSessionTransformer(), ttl).toInfinispanEntry(item).getValue().getContext());
			}
		}
	}


	@Test
	void indexRoundTripTenantTTLAndParseError() {
		// The expiring metadata gives ttl = 1,700,000,000 + 3600. The immortal metadata has no
		// lifespan and, like null metadata, must produce no ttl attribute.
		var expiring = new InternalMetadataBuilder().created(T.toEpochMilli()).lifespan(60, TimeUnit.MINUTES).build();
		var immortal = new InternalMetadataBuilder().created(T.toEpochMilli()).build();
		Base64URL sidKey = new Base64URL("c2lk");

		for (boolean multiTenant: new boolean[]{false, true}) {
			TID tid = deploy(multiTenant);
			SubjectKey key = new SubjectKey(new Subject("alice"), 3, tid);
			for (boolean ttl: new boolean[]{false, true}) {
				SubjectIndexTransformer t = init(new SubjectIndexTransformer(), ttl);
				assertEquals(multiTenant ? "tid" : null, t.getRangeKeyAttributeName());

				Item item = t.toItem(new InfinispanEntry<>(key, sidKey, expiring));
				// The k attribute holds the subject and the number as a JSON array, without the
				// tenant, which goes to tid instead.
				assertEquals("[\"alice\",3]", item.getString("k"));
				assertEquals(multiTenant ? "t1" : null, item.getString("tid"));
				assertEquals(ttl, item.hasAttribute("ttl"));
				if (ttl) {
					assertEquals(T.getEpochSecond() + 3600, item.getLong("ttl"));
				}
				assertFalse(t.toItem(new InfinispanEntry<>(key, sidKey, immortal)).hasAttribute("ttl"));
				assertFalse(t.toItem(new InfinispanEntry<>(key, sidKey, null)).hasAttribute("ttl"));

				var entry = t.toInfinispanEntry(item);
				assertEquals(key, entry.getKey());
				assertEquals(multiTenant ? tid : null, entry.getKey().getTenantID());
				assertEquals(sidKey, entry.getValue());

				// An item whose k is a bare string instead of the JSON array fails to parse, and
				// the failure surfaces as Infinispan's PersistenceException.
				assertThrows(PersistenceException.class, () -> t.toInfinispanEntry(new Item().withString("k", "alice").withString("sid", "c2lk").withString("tid", "t1")));
			}
		}
	}
}
