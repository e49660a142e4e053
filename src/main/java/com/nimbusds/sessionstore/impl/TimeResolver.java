package com.nimbusds.sessionstore.impl;

import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.TenantConfiguration;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import net.jcip.annotations.ThreadSafe;

/**
 * Subject session time resolver.
 *
 * <p>Computes remaining session lifetime, resolves the subject session
 * timeouts depending on whether or not they have been explicitly set in
 * the subject session.
 */
@ThreadSafe
final class TimeResolver {


	/**
	 * Computes remaining time since the start of the session.
	 *
	 * @param creationTime      The session start time. Must not be
	 *                          {@code null}.
	 * @param referenceTime     The reference time. Must not be
	 *                          {@code null}.
	 * @param durationInMinutes The duration of the session in minutes.
	 *
	 * @return The remaining session time in minutes, -1 if the duration
	 *         is negative.
	 */
	static long computeRemainingMinutes(final Instant creationTime,
					    final Instant referenceTime,
					    final long durationInMinutes) {

		// A negative duration means the session never expires; -1 is kept only for this case.
		if (durationInMinutes < 0) {
			// Indefinite, never expires
			return -1;
		}

		// A zero duration leaves no remaining time, whatever the timestamps.
		if (durationInMinutes == 0) {
			// Limit starts to take effect
			return 0;
		}

		Duration elapsedTime = Duration.between(creationTime, referenceTime);

		// An elapsed time of 1 to 29 seconds counts as zero, to absorb clock skew between nodes.
		// For example, a 10 minute duration with 20 s elapsed gives 10, not 9. A negative elapsed
		// time is not truncated, so it adds to the remaining time.
		if (elapsedTime.getSeconds() > 0 && elapsedTime.getSeconds() < 30) {
			// Truncate elapsed time, assume clocks are within 30 seconds sync
			elapsedTime = Duration.ZERO;
		}

		Duration remainingTime = Duration.of(durationInMinutes, ChronoUnit.MINUTES).minus(elapsedTime);

		// An expired session reports 0, never a negative number, so callers can't mistake it for
		// the -1 that means indefinite.
		if (remainingTime.isNegative() || remainingTime.isZero()) {
			return 0;
		}

		// toMinutes() drops the seconds: 9 min 59 s left gives 9.
		return remainingTime.toMinutes();
	}


	/**
	 * Resolves the maximum lifetime of the specified subject session.
	 *
	 * @param session The subject session. Must not be {@code null}.
	 * @param config  The tenant configuration. Must not be {@code null}.
	 *
	 * @return The resolved maximum lifetime (the value set in the
	 *         session, else the static default).
	 */
	static long resolveMaxLifetimeMinutes(final SubjectSession session, final TenantConfiguration config) {
	
		long time = session.getMaxLifetime();

		// Zero in the session means "not set", so the configured default applies. Negative values
		// pass through unchanged.
		if (time == 0) {
			return config.maxLifetime;
		}
		return time;
	}


	/**
	 * Resolves the "current" authentication lifetime. This is the time,
	 * measured from the authentication date of the specified subject
	 * session, until which the user remains authenticated.
	 *
	 * @param session The subject session. Must not be {@code null}.
	 * @param config  The tenant configuration. Must not be {@code null}.
	 *
	 * @return The resolved authentication lifetime (the value set in the
	 *         session, else the static default).
	 */
	static long resolveAuthLifetimeMinutes(final SubjectSession session, final TenantConfiguration config) {

		long time = session.getAuthLifetime();

		// Zero means "not set"; falls back to the configured default.
		if (time == 0) {
			return config.authLifetime;
		}
		return time;
	}


	/**
	 * Resolves the maximum idle time of the specified subject session.
	 *
	 * @param session The subject session. Must not be {@code null}.
	 * @param config  The tenant configuration. Must not be {@code null}.
	 *
	 * @return The resolved maximum idle time (the value set in the
	 *         session, else the static default).
	 */
	static long resolveMaxIdleTimeMinutes(final SubjectSession session, final TenantConfiguration config) {

		long time = session.getMaxIdleTime();

		// Zero means "not set"; falls back to the configured default.
		if (time == 0) {
			return config.maxIdleTime;
		}
		return time;
	}
}
