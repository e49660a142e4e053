package com.nimbusds.sessionstore.impl;

import com.codahale.metrics.Gauge;
import com.nimbusds.common.id.SID;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.events.EventListeners;
import com.nimbusds.sessionstore.events.SessionAddedEvent;
import com.nimbusds.sessionstore.events.SessionAddedEventListener;
import com.nimbusds.sessionstore.events.SessionRemovedEvent;
import com.nimbusds.sessionstore.events.SessionRemovedEventListener;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

/**
 * Thread safe session event dispatch to the registered listeners.
 */
@ThreadSafe
class EventDispatcher implements EventListeners {


	/**
	 * The registered session added event listeners.
	 */
	private final Set<SessionAddedEventListener> addListeners = ConcurrentHashMap.newKeySet();


	/**
	 * The registered session removed event listeners.
	 */
	private final Set<SessionRemovedEventListener> removeListeners = ConcurrentHashMap.newKeySet();


	/**
	 * Background threads for processing the notifications.
	 */
	private final ThreadPoolExecutor pool = new ThreadPoolExecutor(
		0,
		4,
		10, TimeUnit.MINUTES,
		new LinkedBlockingQueue<>());
	
	
	/**
	 * Creates a new event dispatcher.
	 */
	public EventDispatcher() {
		// The gauge counts tasks waiting in the queue, not those currently running.
		MonitorRegistries.register("sessionStore.queuedNotifications", (Gauge) () -> pool.getQueue().size());
	}


	/**
	 * Dispatches a session added notification.
	 *
	 * @param sid       The session ID.
	 * @param session   The session.
	 * @param tenantCtx The tenant context. Must specify a tenant ID and
	 *                  issuer. Not {@code null}.
	 */
	public void dispatchSessionAddNotification(final SID sid,
						   final SubjectSession session,
						   final TenantContext tenantCtx) {

		// Skips building the event when nobody listens.
		if (addListeners.isEmpty()) {
			return;
		}

		SessionAddedEvent event = new SessionAddedEvent(tenantCtx.getIssuer(), sid, session, tenantCtx.getTenantID());

		// Each listener gets its own task. With zero core threads and an unbounded queue, the
		// executor never grows beyond one worker. Tasks therefore run one at a time in submission
		// order, and the queue grows without limit while listeners lag.
		addListeners.forEach(listener -> pool.execute(() -> listener.notify(event)));
	}


	/**
	 * Dispatches a session removed notification.
	 *
	 * @param sidKey  The session ID key.
	 * @param session The session.
	 * @param tenantID The tenant ID, {@code null} if not specified.
	 */
	public void dispatchSessionRemoveNotification(final Base64URL sidKey,
						      final SubjectSession session,
						      final TID tenantID) {

		if (removeListeners.isEmpty()) {
			return;
		}

		SessionRemovedEvent event = new SessionRemovedEvent(sidKey, session, tenantID);

		// Same single-worker ordering as for added events, and both share that one queue.
		removeListeners.forEach(listener -> pool.execute(() -> listener.notify(event)));
	}


	@Override
	public void add(final SessionAddedEventListener listener) {

		// Set semantics: registering an equal listener twice keeps one entry, so it is notified
		// once.
		addListeners.add(listener);

		Loggers.SESSION_LOG.info("[SS0600] Added session added event listener: {}", listener.getClass());
	}


	@Override
	public void remove(final SessionAddedEventListener listener) {

		addListeners.remove(listener);

		Loggers.SESSION_LOG.info("[SS0601] Removed session added event listener: {}", listener.getClass());
	}


	@Override
	public void add(final SessionRemovedEventListener listener) {

		removeListeners.add(listener);

		Loggers.SESSION_LOG.info("[SS0602] Added session removed event listener: {}", listener.getClass());
	}


	@Override
	public void remove(final SessionRemovedEventListener listener) {

		removeListeners.remove(listener);

		Loggers.SESSION_LOG.info("[SS0603] Removed session removed event listener: {}", listener.getClass());
	}


	/**
	 * Shuts down the background thread pool.
	 */
	public void shutdown() {

		// Tasks already queued still run. Dispatching after shutdown makes execute() throw
		// RejectedExecutionException under the default rejection policy.
		pool.shutdown();
	}
}
