/*
 * Holds six Meter counters for session events and registers each one with the monitor registries
 * under a sessionStore.* name during construction. The store marks the public fields directly.
 */
package com.nimbusds.sessionstore;

import com.codahale.metrics.Meter;
import com.nimbusds.common.monitor.MonitorRegistries;

/**
 * Subject sessions meters.
 */
public class SessionMeters {
	
	
	public final Meter newSessions = new Meter();
	
	
	public final Meter sessionRetrievals = new Meter();
	
	
	public final Meter sessionAuthUpdates = new Meter();
	
	
	public final Meter sessionDataUpdates = new Meter();
	
	
	/**
	 * The store marks this meter when a session is removed on request, and marks
	 * sessionExpirations instead when an expired session is removed.
	 */
	public final Meter sessionClosures = new Meter();
	
	
	public final Meter sessionExpirations = new Meter();
	
	
	public SessionMeters() {
		
		MonitorRegistries.register("sessionStore.newSessions", newSessions);
		MonitorRegistries.register("sessionStore.sessionRetrievals", sessionRetrievals);
		MonitorRegistries.register("sessionStore.sessionAuthUpdates", sessionAuthUpdates);
		MonitorRegistries.register("sessionStore.sessionDataUpdates", sessionDataUpdates);
		MonitorRegistries.register("sessionStore.sessionClosures", sessionClosures);
		MonitorRegistries.register("sessionStore.sessionExpirations", sessionExpirations);
	}
}
