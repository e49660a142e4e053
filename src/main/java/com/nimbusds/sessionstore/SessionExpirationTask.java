package com.nimbusds.sessionstore;

import com.codahale.metrics.Timer;
import com.nimbusds.common.monitor.MonitorRegistries;

import java.util.TimerTask;

import net.jcip.annotations.Immutable;

/**
 * Session expiration task.
 */
@Immutable
class SessionExpirationTask extends TimerTask {
	
	
	/**
	 * The session store.
	 */
	private final InfinispanSubjectSessionStore sessionStore;
	
	
	/**
	 * The timer.
	 */
	private final Timer timer = new Timer();
	
	
	/**
	 * Creates a new session expiration task.
	 *
	 * @param sessionStore The session store. Must not be {@code null}.
	 */
	public SessionExpirationTask(final InfinispanSubjectSessionStore sessionStore) {
		super();
		this.sessionStore = sessionStore;
		
		// The timer metric is registered when the task is created, so creating a second task
		// registers the same name again.
		MonitorRegistries.register("sessionStore.expirationTimer", timer);
	}
	
	
	@Override
	public void run() {
		
		Timer.Context ctx = timer.time();
		
		sessionStore.purgeExpiredSessions();
		
		// Not in a finally block, so a run that throws is not timed. An uncaught exception also
		// cancels the java.util.Timer, which stops all further purges.
		ctx.stop();
	}
}
