/* Stand-in for the maker's InfinispanEntry: a cache entry with its metadata, for persistence stores (not the real library). */
package com.nimbusds.infinispan.persistence.common;


import org.infinispan.metadata.InternalMetadata;


/**
 * An Infinispan cache entry: key, value and, optionally, metadata.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
@SuppressWarnings("removal") // InternalMetadata is the type the callers use
public class InfinispanEntry<K,V> {


	/**
	 * The key.
	 */
	private final K key;


	/**
	 * The value.
	 */
	private final V value;


	/**
	 * The metadata, {@code null} if none.
	 */
	private final InternalMetadata metadata;


	/**
	 * Creates a new Infinispan entry.
	 *
	 * @param key      The key. Must not be {@code null}.
	 * @param value    The value.
	 * @param metadata The metadata, {@code null} if none.
	 */
	public InfinispanEntry(final K key, final V value, final InternalMetadata metadata) {
		this.key = key;
		this.value = value;
		this.metadata = metadata;
	}


	/**
	 * Returns the key.
	 *
	 * @return The key.
	 */
	public K getKey() {
		return key;
	}


	/**
	 * Returns the value.
	 *
	 * @return The value.
	 */
	public V getValue() {
		return value;
	}


	/**
	 * Returns the metadata.
	 *
	 * @return The metadata, {@code null} if none.
	 */
	public InternalMetadata getMetadata() {
		return metadata;
	}
}
