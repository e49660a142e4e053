package com.nimbusds.sessionstore.impl;

import com.codahale.metrics.Timer;
import com.nimbusds.common.monitor.MonitorRegistries;

import java.util.TimerTask;

import net.jcip.annotations.Immutable;

/**
 * Periodic task that repeatedly checks for and purges expired sessions.
 *
 * <p>Thread-safe.
 */
@Immutable
class SessionExpirationTask extends TimerTask {


	/**
	 * Reference to the parent session store.
	 */
	private final InfinispanSubjectSessionStore sessionStore;


	/**
	 * Times the purge runs.
	 */
	private final Timer timer = new Timer();


	/**
	 * Creates a new session expiration task.
	 *
	 * @param sessionStore The parent session store. Must be specified.
	 */
	public SessionExpirationTask(final InfinispanSubjectSessionStore sessionStore) {

		this.sessionStore = sessionStore;

		// Registered once per task instance under a fixed name, so each new task registers its
		// timer under the same key.
		MonitorRegistries.register("sessionStore.expirationTimer", timer);
	}


	@Override
	public void run() {

		// If purgeExpiredSessions throws, stop is skipped, so that run is not recorded and the
		// exception ends the TimerTask's thread.
		Timer.Context ctx = timer.time();

		sessionStore.purgeExpiredSessions();

		ctx.stop();
	}
}
