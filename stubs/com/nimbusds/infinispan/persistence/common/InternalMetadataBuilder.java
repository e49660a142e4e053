/* Stand-in for the maker's InternalMetadataBuilder: builds Infinispan internal metadata (not the real library). */
package com.nimbusds.infinispan.persistence.common;


import java.util.concurrent.TimeUnit;

import org.infinispan.metadata.EmbeddedMetadata;
import org.infinispan.metadata.InternalMetadata;
import org.infinispan.metadata.impl.InternalMetadataImpl;


/**
 * Builder of Infinispan internal metadata. A negative lifespan or max idle
 * time means none.
 */
@SuppressWarnings("removal") // InternalMetadata is the type the callers use
public class InternalMetadataBuilder {


	/**
	 * The creation time (epoch milliseconds), -1 if not set.
	 */
	private long created = -1L;


	/**
	 * The last used time (epoch milliseconds), -1 if not set.
	 */
	private long lastUsed = -1L;


	/**
	 * The lifespan (milliseconds), -1 if none.
	 */
	private long lifespanMs = -1L;


	/**
	 * The max idle time (milliseconds), -1 if none.
	 */
	private long maxIdleMs = -1L;


	/**
	 * Sets the creation time.
	 *
	 * @param created The creation time, in milliseconds since the epoch.
	 *
	 * @return This builder.
	 */
	public InternalMetadataBuilder created(final long created) {
		this.created = created;
		return this;
	}


	/**
	 * Sets the last used time.
	 *
	 * @param lastUsed The last used time, in milliseconds since the
	 *                 epoch.
	 *
	 * @return This builder.
	 */
	public InternalMetadataBuilder lastUsed(final long lastUsed) {
		this.lastUsed = lastUsed;
		return this;
	}


	/**
	 * Sets the lifespan.
	 *
	 * @param lifespan The lifespan, negative if none.
	 * @param unit     The time unit. Must not be {@code null}.
	 *
	 * @return This builder.
	 */
	public InternalMetadataBuilder lifespan(final long lifespan, final TimeUnit unit) {
		lifespanMs = lifespan < 0 ? -1L : unit.toMillis(lifespan);
		return this;
	}


	/**
	 * Sets the max idle time.
	 *
	 * @param maxIdle The max idle time, negative if none.
	 * @param unit    The time unit. Must not be {@code null}.
	 *
	 * @return This builder.
	 */
	public InternalMetadataBuilder maxIdle(final long maxIdle, final TimeUnit unit) {
		maxIdleMs = maxIdle < 0 ? -1L : unit.toMillis(maxIdle);
		return this;
	}


	/**
	 * Builds the internal metadata.
	 *
	 * @return The internal metadata.
	 */
	public InternalMetadata build() {

		return new InternalMetadataImpl(
			new EmbeddedMetadata.Builder()
				.lifespan(lifespanMs, TimeUnit.MILLISECONDS)
				.maxIdle(maxIdleMs, TimeUnit.MILLISECONDS)
				.build(),
			created,
			lastUsed);
	}
}
