/*
 * Converts subject index entries, each mapping a subject key to a session identifier key, to and
 * from items of the sub_index DynamoDB table. The inherited multi-tenancy and TTL flags are set in
 * init and decide the key layout and whether an expiry attribute is written, so init must run
 * before any other call. In multi-tenant mode the tenant ID is taken out of the subject key JSON,
 * stored in a separate tid range key, and put back when an item is read.
 */
package com.nimbusds.sessionstore.impl.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.sessionstore.impl.SubjectKey;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.time.Instant;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

/**
 * Subject session index DynamoDB transformer.
 */
@ThreadSafe
public class SubjectIndexTransformer
	extends AbstractTransformer
	implements DynamoDBItemTransformer<SubjectKey, Base64URL> {


	/**
	 * The table attributes.
	 */
	public static class Attributes {

		/**
		 * The attribute name of the {@link SubjectKey subject key}.
		 */
		public static final String SUB_N = "k";


		/**
		 * The name of the {@link Base64URL session ID key} attribute.
		 */
		public static final String SID = "sid";


		/**
		 * The name of the time to live (TTL) attribute.
		 */
		public static final String TTL = "ttl";
	}


	@Override
	public void init(final DynamoDBItemTransformer.InitContext initContext) {

		// Both flags are read once here, and every key and item method below relies on them rather
		// than asking again.
		isMultiTenant = TenantManager.isLoadedMultiTenant();

		ttlEnabled = initContext.isEnableTTL();
	}
	
	
	@Override
	public String getTableName() {

		return "sub_index";
	}


	@Override
	public String getHashKeyAttributeName() {

		return Attributes.SUB_N;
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
	public String resolveHashKey(final SubjectKey key) {

		return resolvePrimaryKey(key).hashKeyValue();
	}


	@Override
	public PrimaryKeyValue resolvePrimaryKey(final SubjectKey key) {

		if (isMultiTenant) {
			// Split TID into separate attribute
			TID tenantID = key.getTenantID();

			// Multi-tenant keys must carry a tenant ID; with assertions disabled a null tenant
			// instead fails at getValue below.
			assert tenantID != null;

			// The hash key is the JSON of the key with the tenant stripped, so the same subject
			// and session number give one hash key in every tenant, kept apart by the tid range
			// key.
			SubjectKey tenantRemoved = new SubjectKey(key.getSubject(), key.getSessionNumber(), null);

			return new PrimaryKeyValue(tenantRemoved.toJSONString(), tenantID.getValue());
		} else {
			return new PrimaryKeyValue(key.toJSONString(), null);
		}
	}


	@Override
	public Item toItem(final InfinispanEntry<SubjectKey, Base64URL> infinispanEntry) {

		Item item = new Item();

		PrimaryKeyValue pk = resolvePrimaryKey(infinispanEntry.getKey());

		if (isMultiTenant) {
			item = item.withPrimaryKey(Attributes.SUB_N, pk.hashKeyValue(), "tid", pk.rangeKeyValue());
		} else {
			item = item.withPrimaryKey(Attributes.SUB_N, pk.hashKeyValue());
		}

		item = item.withString(Attributes.SID, infinispanEntry.getValue().toString());

		// Metadata expiry is in epoch milliseconds while the TTL attribute holds epoch seconds, so
		// 1700000000500 ms is stored as 1700000000; an expiry of zero or below writes no TTL
		// attribute.
		if (ttlEnabled && infinispanEntry.getMetadata() != null && infinispanEntry.getMetadata().expiryTime() > 0) {
			item = item.withLong(Attributes.TTL, Instant.ofEpochMilli(infinispanEntry.getMetadata().expiryTime()).getEpochSecond());
		}

		return item;
	}


	@Override
	public InfinispanEntry<SubjectKey, Base64URL> toInfinispanEntry(final Item item) {

		try {
			SubjectKey subjectKey = SubjectKey.parse(item.getString(Attributes.SUB_N));

			if (isMultiTenant) {
				TID tenantID = new TID(item.getString("tid"));

				subjectKey = new SubjectKey(subjectKey.getSubject(), subjectKey.getSessionNumber(), tenantID);
			}

			Base64URL sidKey = new Base64URL(item.getString(Attributes.SID));

			// Entries read back get null metadata, since the TTL attribute is never read here.
			return new InfinispanEntry<>(subjectKey, sidKey, null);

		} catch (Exception e) {
			// Any failure parsing the subject key, tenant ID or session identifier is rethrown as
			// a PersistenceException.
			throw new PersistenceException(e);
		}
	}
}
