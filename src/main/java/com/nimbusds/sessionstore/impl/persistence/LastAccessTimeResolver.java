package com.nimbusds.sessionstore.impl.persistence;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.sessionstore.impl.Loggers;

import java.time.Instant;

/**
 * Resolver for the last used time of subject sessions.
 */
public class LastAccessTimeResolver {


	/**
	 * Resolves the last access time / timestamp to use for the specified
	 * subject session.
	 *
	 * @param infinispanEntry The subject session as an Infinispan cache
	 *                        entry. Must not be {@code null}.
	 *
	 * @return The last access time, the metadata last used time if
	 *         available, else the current time if metadata is missing
	 *         (which logs a warning).
	 */
	public static Instant resolveLastAccessTime(final InfinispanEntry<?,?> infinispanEntry) {

		// Missing metadata and a lastUsed of zero or less are treated the same way: both fall back
		// to the current time.
		if (infinispanEntry.getMetadata() != null && infinispanEntry.getMetadata().lastUsed() > 0L) {
			// Get metadata timestamp (millisecond precision)
			long timestamp = infinispanEntry.getMetadata().lastUsed();
			// lastUsed is in epoch milliseconds.
			return Instant.ofEpochMilli(timestamp);
		} else {
			Loggers.SESSION_LOG.warn("[SS0510] Infinispan SubjectSessionTransformer: Defaulting last used timestamp to now");
			return Instant.now();
		}
	}


	/**
	 * Prevents public instantiation.
	 */
	private LastAccessTimeResolver() {
	}
}
