/*
 * Runs both DynamoDB transformers through a full round trip without a table. For each of four
 * combinations of deployment mode and TTL it initialises a session transformer and a subject index
 * transformer. It turns a sample session entry and a matching index entry into items and prints
 * them with their table names, then parses each item back into an entry and prints that. The index
 * entry holds the same SID key as the session, so the two outputs can be matched.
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
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.time.Instant;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import net.minidev.json.JSONObject;

/**
 * Example for the DynamoDB transformer plug-ins {@link SubjectSessionTransformer}
 * and {@link SubjectIndexTransformer}. It does the part of the outside
 * DynamoDB cache store that loads them, and no more: {@code init} with TTL on
 * and off, {@code toItem} for a session and a subject index entry, and
 * {@code toInfinispanEntry} back, in a single-tenant and a multi-tenant
 * deployment, printing each item and entry.
 */
public class TransformerExample {
	
	
	/**
	 * Runs the example.
	 *
	 * @param args Not used.
	 */
	public static void main(final String[] args) {
		
		// Tenants are reloaded for each mode. The multi-tenant run keys entries with tenant t1 and
		// the single-tenant run with a null tenant ID, so both key shapes pass through the
		// transformers.
		for (boolean multiTenant: new boolean[]{false, true}) {
			
			Properties tenantsConfig = new Properties();
			tenantsConfig.setProperty("tenantManager.multiTenant", Boolean.toString(multiTenant));
			tenantsConfig.setProperty("tenantManager.tenant.default.issuer", "https://op.example.com");
			tenantsConfig.setProperty("tenantManager.tenants", "t1");
			tenantsConfig.setProperty("tenantManager.tenant.t1.issuer", "https://t1.example.com");
			TenantManager.load(tenantsConfig);
			TID tenantID = multiTenant ? new TID("t1") : null;
			
			for (boolean ttl: new boolean[]{false, true}) {
				
				System.out.println("=== " + (multiTenant ? "Multi-tenant" : "Single-tenant") + " deployment, TTL " + (ttl ? "on" : "off"));
				// The lambda supplies the loop's TTL flag as the init context, so each transformer
				// is initialised once with TTL off and once with it on.
				DynamoDBItemTransformer.InitContext initContext = () -> ttl;
				
				SubjectSessionTransformer sessionTransformer = new SubjectSessionTransformer();
				sessionTransformer.init(initContext);
				
				JSONObject claims = new JSONObject();
				claims.put("email", "alice@example.com");
				JSONObject data = new JSONObject();
				data.put("ip", "192.0.2.1");
				// The session carries the native IdP app context, a relying party, claims and
				// data, so all of these go through the item and back. Its max lifetime of 600
				// matches the 600 minute lifespan given to the index entry below.
				SubjectSession session = new SubjectSession.Builder(new SubjectAuthentication(new Subject("alice"), Instant.now(), new ACR("https://loa.example.com/high"), List.of(new AMR("pwd"), new AMR("otp"))))
					.context(SessionContext.NIA)
					.maxLifetime(600)
					.addRelyingParty(new ClientID("client-1"))
					.claims(claims)
					.data(data)
					.build();
				Base64URL sidKey = SIDGenerator.generateValue();
				
				// The session entry is given no metadata, so the lifespan printed after the round
				// trip is the one the transformer restores from the item.
				Item sessionItem = sessionTransformer.toItem(new InfinispanEntry<>(new SessionKey(sidKey, tenantID), session, null));
				System.out.println("Session item in table " + sessionTransformer.getTableName() + ": " + sessionItem.toJSON());
				InfinispanEntry<SessionKey, SubjectSession> sessionEntry = sessionTransformer.toInfinispanEntry(sessionItem);
				System.out.println("Session entry: key=" + sessionEntry.getKey().getSIDKey() + " tid=" + sessionEntry.getKey().getTenantID()
					+ " value=" + sessionEntry.getValue().toJSONString() + " lifespan=" + sessionEntry.getMetadata().lifespan() + "ms");
				
				SubjectIndexTransformer indexTransformer = new SubjectIndexTransformer();
				indexTransformer.init(initContext);
				
				// The index entry uses slot 26, the slot the store test expects for a subject's
				// first native IdP app session. It has an explicit creation time and a 600 minute
				// lifespan.
				InfinispanEntry<SubjectKey, Base64URL> indexEntry = new InfinispanEntry<>(
					new SubjectKey(session.getSubject(), 26, tenantID),
					sidKey,
					new InternalMetadataBuilder().created(Instant.now().toEpochMilli()).lifespan(600, TimeUnit.MINUTES).build());
				Item indexItem = indexTransformer.toItem(indexEntry);
				System.out.println("Index item in table " + indexTransformer.getTableName() + ": " + indexItem.toJSON());
				// The parsed entry replaces the one built above, so the print shows what came back
				// from the item.
				indexEntry = indexTransformer.toInfinispanEntry(indexItem);
				System.out.println("Index entry: key=" + indexEntry.getKey() + " value=" + indexEntry.getValue());
			}
		}
	}
}
