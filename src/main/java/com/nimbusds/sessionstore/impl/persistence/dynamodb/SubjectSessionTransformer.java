/*
 * Converts subject sessions keyed by session identifier to and from items of the sub_sessions
 * DynamoDB table. init must run first, because the inherited multi-tenancy flag decides whether a
 * tid range key is written and read, and the TTL flag decides whether an expiry attribute is
 * written. Writing flattens the session into scalar attributes, leaving out optional ones that are
 * null, empty or default. Reading rebuilds the session and also builds Infinispan metadata from
 * the stored times, so that creation, last use, lifespan and idle limit carry over to the loaded
 * entry.
 */
package com.nimbusds.sessionstore.impl.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.common.json.JSON;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.InternalMetadataBuilder;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;
import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.impl.SessionKey;
import com.nimbusds.sessionstore.impl.persistence.LastAccessTimeResolver;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.time.Instant;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.infinispan.metadata.InternalMetadata;
import org.infinispan.persistence.spi.PersistenceException;

/**
 * Subject session DynamoDB transformer.
 */
@ThreadSafe
public class SubjectSessionTransformer
	extends AbstractTransformer
	implements DynamoDBItemTransformer<SessionKey, SubjectSession> {


	/**
	 * The table attributes.
	 */
	public static class Attributes {


		/**
		 * The attribute name of the session ID.
		 */
		public static final String ID = "id";


		/**
		 * The attribute name of the subject.
		 */
		public static final String SUB = "sub";


		/**
		 * The attribute name of the authentication time.
		 */
		public static final String AUTH_TIME = "aut";


		/**
		 * The attribute name of the ACR claim (optional).
		 */
		public static final String ACR = "acr";


		/**
		 * The attribute name of the AMR claim (optional).
		 */
		public static final String AMR = "amr";


		/**
		 * The attribute name of the creation time.
		 */
		public static final String CREATION_TIME = "iat";


		/**
		 * The attribute name of the access time.
		 */
		public static final String ACCESS_TIME = "lat";


		/**
		 * The attribute name of the context.
		 */
		public static final String CTX = "ctx";


		/**
		 * The attribute name of the JKT (optional).
		 */
		public static final String JKT = "jkt";


		/**
		 * The attribute name of the FPT (optional).
		 */
		public static final String FPT = "fpt";


		/**
		 * The attribute name of the max lifetime.
		 */
		public static final String MAX_LIFE = "max";


		/**
		 * The attribute name of the auth lifetime.
		 */
		public static final String AUTH_LIFE = "aul";


		/**
		 * The attribute name of the max idle.
		 */
		public static final String MAX_IDLE = "idl";


		/**
		 * The attribute name of the claims.
		 */
		public static final String CLAIMS = "clm";


		/**
		 * The attribute name of the relying parties.
		 */
		public static final String RELYING_PARTIES = "rps";


		/**
		 * The attribute name of the data.
		 */
		public static final String DATA = "dat";


		/**
		 * The name of the time to live (TTL) attribute.
		 */
		public static final String TTL = "ttl";
	}


	@Override
	public void init(final InitContext initContext) {

		isMultiTenant = TenantManager.isLoadedMultiTenant();

		ttlEnabled = initContext.isEnableTTL();
	}


	@Override
	public String getTableName() {

		return "sub_sessions";
	}


	@Override
	public String getHashKeyAttributeName() {

		return  Attributes.ID;
	}


	@Override
	public String getRangeKeyAttributeName() {

		return isMultiTenant ? "tid" : null;
	}


	@Override
	public String getTTLAttributeName() {

		return Attributes.TTL;
	}
	
	
	@Override
	public String resolveHashKey(final SessionKey key) {

		// Only checked when assertions are enabled; the key is dereferenced in resolvePrimaryKey
		// either way.
		assert key != null;

		return resolvePrimaryKey(key).hashKeyValue();
	}


	@Override
	public PrimaryKeyValue resolvePrimaryKey(final SessionKey key) {

		if (isMultiTenant) {
			// In multi-tenant mode every key must have a tenant ID, or getValue fails here; the
			// session identifier key text alone is the hash key.
			return new PrimaryKeyValue(key.getSIDKey().toString(), key.getTenantID().getValue());
		} else {
			return new PrimaryKeyValue(key.getSIDKey().toString(), null);
		}
	}


	@Override
	public Item toItem(final InfinispanEntry<SessionKey, SubjectSession> infinispanEntry) {
		
		SessionKey key = infinispanEntry.getKey();
		SubjectSession session = infinispanEntry.getValue();
		
		Item item = new Item();

		PrimaryKeyValue pk = resolvePrimaryKey(key);

		if (isMultiTenant) {
			item = item.withPrimaryKey(Attributes.ID, pk.hashKeyValue(), "tid", pk.rangeKeyValue());
		} else {
			item = item.withPrimaryKey(Attributes.ID, pk.hashKeyValue());
		}
		
		// All times are stored as epoch seconds, so sub-second precision is lost on a round trip;
		// lifetimes and idle time are stored as the raw longs the session holds.
		item = item
			.withString(Attributes.SUB, session.getSubject().getValue())
			.withLong(Attributes.AUTH_TIME, session.getSubjectAuthentication().getTime().getEpochSecond())
			.withLong(Attributes.CREATION_TIME, session.getCreationTime().getEpochSecond())
			.withLong(Attributes.ACCESS_TIME, LastAccessTimeResolver.resolveLastAccessTime(infinispanEntry).getEpochSecond())
			.withLong(Attributes.MAX_LIFE, session.getMaxLifetime())
			.withLong(Attributes.AUTH_LIFE, session.getAuthLifetime())
			.withLong(Attributes.MAX_IDLE, session.getMaxIdleTime());

		// The default context is never written, so a missing ctx attribute is what
		// SessionContext.parse receives for such sessions on read.
		if (! SessionContext.DEFAULT.equals(session.getContext())) {
			item = item.withString(Attributes.CTX, session.getContext().value());
		}

		if (session.getJWKThumbprint() != null) {
			item = item.withString(Attributes.JKT, session.getJWKThumbprint().toString());
		}

		if (session.getUAFingerprint() != null) {
			item = item.withString(Attributes.FPT, session.getUAFingerprint().toString());
		}

		if (session.getSubjectAuthentication().getACR() != null) {
			item = item.withString(Attributes.ACR, session.getSubjectAuthentication().getACR().getValue());
		}

		// AMR values and relying parties are stored as string lists only when non-empty; on read
		// an absent AMR list leaves the list null and null elements are skipped.
		if (CollectionUtils.isNotEmpty(session.getSubjectAuthentication().getAMRList())) {
			List<String> strings = new LinkedList<>();
			session.getSubjectAuthentication().getAMRList().forEach(amr -> strings.add(amr.getValue()));

			item = item.withList(Attributes.AMR, strings);
		}

		// Claims and data are written as JSON documents only when non-empty; parseJSONObject turns
		// an absent attribute back into null.
		if (MapUtils.isNotEmpty(session.getClaims())) {
			item = item.withJSON(Attributes.CLAIMS, JSON.toJSON(session.getClaims()));
		}

		if (CollectionUtils.isNotEmpty(session.getRelyingParties())) {
			List<String> strings = new LinkedList<>();
			session.getRelyingParties().forEach(clientID -> strings.add(clientID.getValue()));

			item = item.withList(Attributes.RELYING_PARTIES, strings);
		}

		if (MapUtils.isNotEmpty(session.getData())) {
			item = item.withJSON(Attributes.DATA, JSON.toJSON(session.getData()));
		}

		// The TTL attribute is the max-lifetime expiration in epoch seconds and is left out when
		// the session returns no such instant.
		if (ttlEnabled) {
			Instant ttl = session.getMaxLifetimeExpiration();

			if (ttl != null) {
				item.withLong(Attributes.TTL, ttl.getEpochSecond());
			}
		}

		return item;
	}


	@Override
	public InfinispanEntry<SessionKey, SubjectSession> toInfinispanEntry(final Item item) {

		TID tenantID = null;
		if (isMultiTenant) {
			tenantID = new TID(item.getString("tid"));
		}

		// The key is rebuilt from the id attribute, plus the tid range attribute when
		// multi-tenant, matching resolvePrimaryKey.
		SessionKey key = new SessionKey(new Base64URL(item.getString(Attributes.ID)), tenantID);

		Subject sub = new Subject(item.getString(Attributes.SUB));
		Instant authTime = Instant.ofEpochSecond(item.getLong(Attributes.AUTH_TIME));

		ACR acr = null;
		if (item.getString(Attributes.ACR) != null) {
			acr = new ACR(item.getString(Attributes.ACR));
		}
		List<AMR> amrList = null;
		List<String> strings = item.getList(Attributes.AMR);
		if (strings != null) {
			amrList = new LinkedList<>();
			for (String s : strings) {
				if (s != null) {
					amrList.add(new AMR(s));
				}
			}
		}

		Instant creationTime = Instant.ofEpochSecond(item.getLong(Attributes.CREATION_TIME));
		Instant lastAccessTime = Instant.ofEpochSecond(item.getLong(Attributes.ACCESS_TIME));

		SessionContext ctx = SessionContext.parse(item.getString(Attributes.CTX));
		Base64URL jkt = null;
		// JKT and FPT are probed with get before getString so that a missing attribute leaves the
		// value null.
		if (item.get(Attributes.JKT) != null) {
			jkt = new Base64URL(item.getString(Attributes.JKT));
		}
		Base64URL fpt = null;
		if (item.get(Attributes.FPT) != null) {
			fpt = new Base64URL(item.getString(Attributes.FPT));
		}
		long maxLife = item.getLong(Attributes.MAX_LIFE);
		long authLife = item.getLong(Attributes.AUTH_LIFE);
		long maxIdle = item.getLong(Attributes.MAX_IDLE);
		JSONObject claims = parseJSONObject(item.getJSON(Attributes.CLAIMS));
		JSONObject data = parseJSONObject(item.getJSON(Attributes.DATA));

		SubjectAuthentication authentication = new SubjectAuthentication(sub, authTime, acr, amrList);

		SubjectSession subjectSession = new SubjectSession(authentication, creationTime, ctx, jkt, fpt, maxLife, authLife, maxIdle, claims, data);

		// Relying parties are not constructor arguments, so they are added to the collection the
		// rebuilt session returns.
		strings = item.getList(Attributes.RELYING_PARTIES);
		if (strings != null) {
			strings.forEach(s -> subjectSession.getRelyingParties().add(new ClientID(s)));
		}

		// Stored seconds are converted back to milliseconds, and the lifespan and idle limit are
		// both in minutes; for example max 60 and idl 15 give a 60-minute lifespan and a 15-minute
		// idle limit.
		InternalMetadata metadata = new InternalMetadataBuilder()
			.created(creationTime.toEpochMilli())
			.lastUsed(lastAccessTime.toEpochMilli())
			.lifespan(maxLife, TimeUnit.MINUTES)
			.maxIdle(maxIdle, TimeUnit.MINUTES)
			.build();

		return new InfinispanEntry<>(key, subjectSession, metadata);
	}


	/**
	 * Null input yields null; malformed JSON is rethrown as a PersistenceException so the store
	 * reports it as a load failure.
	 */
	private static JSONObject parseJSONObject(final String json) {

		if (json == null) {
			return null;
		}

		try {
			return JSONObjectUtils.parse(json);
		} catch (ParseException e) {
			throw new PersistenceException(e);
		}
	}
}
