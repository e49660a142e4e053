package com.nimbusds.sessionstore.impl;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.nimbusds.common.monitor.MonitorRegistries;

/**
 * Session store monitoring meters.
 */
public class SessionMeters {

	
	/**
	 * New session creation rate meter.
	 */
	public final Meter newSessions = new Meter();

	
	/**
	 * Session get rate meter.
	 */
	public final Meter sessionRetrievals = new Meter();

	
	/**
	 * Session authentication update rate meter.
	 */
	public final Meter sessionAuthUpdates = new Meter();


	/**
	 * Session authentication lifetime update rate meter.
	 */
	public final Meter sessionAuthLifetimeUpdates = new Meter();

	
	/**
	 * Session data update rate meter.
	 */
	public final Meter sessionDataUpdates = new Meter();

	
	/**
	 * Session closure rate meter.
	 */
	public final Meter sessionClosures = new Meter();

	
	/**
	 * Session expiration (all) rate meter.
	 */
	public final Meter sessionExpirations = new Meter();

	
	/**
	 * Session expiration (no data) rate meter.
	 */
	public final Meter sessionExpirationsWithoutData = new Meter();
	
	
	/**
	 * Orphaned subject key cleanup task.
	 */
	public final Timer subjectIndexPurgeTask = new Timer();


	/**
	 * Creates a new session store monitoring meters.
	 */
	public SessionMeters() {

		// These names are the metric keys seen by monitoring; renaming one changes what dashboards
		// read. Registration happens on each construction.
		MonitorRegistries.register("sessionStore.newSessions", newSessions);

		MonitorRegistries.register("sessionStore.sessionRetrievals", sessionRetrievals);

		MonitorRegistries.register("sessionStore.sessionAuthUpdates", sessionAuthUpdates);
		MonitorRegistries.register("sessionStore.sessionAuthLifetimeUpdates", sessionAuthLifetimeUpdates);

		MonitorRegistries.register("sessionStore.sessionDataUpdates", sessionDataUpdates);

		MonitorRegistries.register("sessionStore.sessionClosures", sessionClosures);

		MonitorRegistries.register("sessionStore.sessionExpirations", sessionExpirations);

		MonitorRegistries.register("sessionStore.sessionExpirationsWithoutData", sessionExpirationsWithoutData);

		// A Timer rather than a Meter, so it records durations of the purge task as well as its
		// rate.
		MonitorRegistries.register("sessionStore.subjectIndexPurgeTask", subjectIndexPurgeTask);
	}

}
