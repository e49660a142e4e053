/* Stand-in for the maker's DynamoDBItemTransformer: the interface a DynamoDB cache store calls to turn cache entries into items and back (not the real library). */
package com.nimbusds.infinispan.persistence.dynamodb;


import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;


/**
 * Transforms Infinispan entries to DynamoDB items and back.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public interface DynamoDBItemTransformer<K,V> {


	/**
	 * Initialisation context.
	 */
	interface InitContext {


		/**
		 * Returns {@code true} if DynamoDB time to live (TTL) is enabled.
		 *
		 * @return {@code true} if TTL is enabled.
		 */
		boolean isEnableTTL();
	}


	/**
	 * Initialises the transformer.
	 *
	 * @param initContext The initialisation context.
	 */
	void init(final InitContext initContext);


	/**
	 * Returns the base name of the DynamoDB table.
	 *
	 * @return The table name.
	 */
	String getTableName();


	/**
	 * Returns the name of the hash key attribute.
	 *
	 * @return The hash key attribute name.
	 */
	String getHashKeyAttributeName();


	/**
	 * Returns the name of the range key attribute.
	 *
	 * @return The range key attribute name, {@code null} if none.
	 */
	String getRangeKeyAttributeName();


	/**
	 * Returns the name of the time to live (TTL) attribute.
	 *
	 * @return The TTL attribute name.
	 */
	String getTTLAttributeName();


	/**
	 * Resolves the hash key value of the specified key.
	 *
	 * @param key The key.
	 *
	 * @return The hash key value.
	 */
	String resolveHashKey(final K key);


	/**
	 * Resolves the primary key value of the specified key.
	 *
	 * @param key The key.
	 *
	 * @return The primary key value.
	 */
	PrimaryKeyValue resolvePrimaryKey(final K key);


	/**
	 * Transforms the specified Infinispan entry to a DynamoDB item.
	 *
	 * @param infinispanEntry The Infinispan entry.
	 *
	 * @return The DynamoDB item.
	 */
	Item toItem(final InfinispanEntry<K,V> infinispanEntry);


	/**
	 * Transforms the specified DynamoDB item to an Infinispan entry.
	 *
	 * @param item The DynamoDB item.
	 *
	 * @return The Infinispan entry.
	 */
	InfinispanEntry<K,V> toInfinispanEntry(final Item item);
}
