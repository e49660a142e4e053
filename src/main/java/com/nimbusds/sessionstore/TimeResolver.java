package com.nimbusds.sessionstore;

import net.jcip.annotations.ThreadSafe;

/**
 * Effective time resolver.
 */
@ThreadSafe
final class TimeResolver {


	/**
	 * Configuration.
	 */
	private final Configuration config;


	/**
	 * Creates a new time resolver with the specified configuration.
	 *
	 * @param config The session store configuration. Must not be
	 *               {@code null}.
	 */
	public TimeResolver(final Configuration config) {

		if (config == null)
			throw new IllegalArgumentException("The session store configuration must not be null");

		this.config = config;
	}


	/**
	 * Resolves the effective maximum absolute session lifetime default,
	 * in minutes.
	 *
	 * @param session The subject session. Must not be {@code null}.
	 *
	 * @return The effective maximum absolute session lifetime, in
	 *         minutes.
	 */
	public long resolveMaxLifetimeMinutes(final SubjectSession session) {

		long time = session.getMaxLifetime();

		// Zero means no value was set on the session, so the configured default applies. For
		// example, a session value of 0 with config.maxLifetime 600 returns 600. Any non-zero
		// value, including a negative one, is returned unchanged.
		if (time == 0)
			return config.maxLifetime;
		else
			return time;
	}


	/**
	 * Resolves the effective authentication session lifetime default,
	 * in minutes.
	 *
	 * @param session The subject session. Must not be {@code null}.
	 *
	 * @return The effective authentication session lifetime, in
	 *         minutes.
	 */
	public long resolveAuthLifetimeMinutes(final SubjectSession session) {

		long time = session.getAuthLifetime();

		// Zero falls back to config.authLifetime, the same rule as the maximum lifetime.
		if (time == 0)
			return config.authLifetime;
		else
			return time;
	}


	/**
	 * Resolves the effective maximum session idle time default, in
	 * minutes.
	 *
	 * @param session The subject session. Must not be {@code null}.
	 *
	 * @return The effective maximum session idle time, in minutes.
	 */
	public long resolveMaxIdleTimeMinutes(final SubjectSession session) {

		long time = session.getMaxIdleTime();

		// Zero falls back to config.maxIdleTime, the same rule as the maximum lifetime.
		if (time == 0)
			return config.maxIdleTime;
		else
			return time;
	}
}
