package com.nimbusds.sessionstore.impl;

import com.codahale.metrics.Gauge;
import com.nimbusds.common.id.SID;
import com.nimbusds.common.monitor.MonitorRegistries;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.notifications.NotificationListeners;
import com.nimbusds.sessionstore.notifications.SessionAddedNotification;
import com.nimbusds.sessionstore.notifications.SessionAddedNotificationListener;
import com.nimbusds.sessionstore.notifications.SessionRemovedNotification;
import com.nimbusds.sessionstore.notifications.SessionRemovedNotificationListener;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

/**
 * Session notification dispatcher implementation.
 */
@ThreadSafe
class NotificationDispatcher implements NotificationListeners {
	
	
	/**
	 * The session added notification listeners.
	 */
	private final Set<SessionAddedNotificationListener> addListeners = ConcurrentHashMap.newKeySet();
	
	
	/**
	 * The session removed notification listeners.
	 */
	private final Set<SessionRemovedNotificationListener> removeListeners = ConcurrentHashMap.newKeySet();
	
	
	/**
	 * The notification dispatcher thread pool.
	 */
	private final ThreadPoolExecutor pool;
	
	
	/**
	 * The session ID (SID) generator.
	 */
	private final SIDGenerator sidGenerator;
	
	
	/**
	 * Creates a new notification dispatcher.
	 *
	 * @param sidGenerator The session ID (SID) generator. Must not be
	 *                     {@code null}.
	 */
	public NotificationDispatcher(final SIDGenerator sidGenerator) {
		
		assert sidGenerator != null;
		this.sidGenerator = sidGenerator;
		
		// Zero core threads let the pool fall to no threads after 10 idle minutes. The queue is
		// unbounded, so the pool never grows past its zero core size and all tasks run on a single
		// thread, in the order they were submitted.
		pool = new ThreadPoolExecutor(0, 4,
				10L, TimeUnit.MINUTES,
				new LinkedBlockingQueue<Runnable>());
		
		// The gauge reports how many notification tasks are waiting in the queue, which shows when
		// listeners fall behind.
		MonitorRegistries.register(
			"sessionStore.queuedNotifications",
			(Gauge<Integer>) () -> pool.getQueue().size()
		);
	}
	
	
	/**
	 * Dispatches a new session added notification.
	 *
	 * @param sid     The session ID. Must not be {@code null}.
	 * @param session The session. Must not be {@code null}.
	 */
	public void dispatchSessionAddNotification(final SID sid, final SubjectSession session) {
		
		// The listener set is checked before a notification object is built or a task is queued.
		if (addListeners.isEmpty()) {
			// No point to generate a notification no one will process
			return;
		}
		
		final SessionAddedNotification notification = new SessionAddedNotification(sid, session);
		
		// Dispatch notification to separate thread
		pool.execute(() -> {
			// The loop runs on a pool thread, so it sees the listener set as it is at run time,
			// not as it was when the task was queued.
			for (SessionAddedNotificationListener listener: addListeners) {
				listener.notify(notification);
			}
		});
	}
	
	
	/**
	 * Dispatches a new session removed notification.
	 *
	 * @param sidKey  The session ID key (Base64URL). Must not be
	 *                {@code null}.
	 * @param session The session. Must be not {@code null}.
	 */
	public void dispatchSessionRemoveNotification(final Base64URL sidKey, final SubjectSession session) {
		
		if (removeListeners.isEmpty()) {
			// No point to generate a notification no one will process
			return;
		}
		
		// The stored key has no HMAC, so one is applied here to give listeners the SID in its
		// external form, the same form that generate() produces.
		final SessionRemovedNotification notification = new SessionRemovedNotification(sidGenerator.applyHMAC(sidKey), session);
		
		// Dispatch notification to separate thread
		pool.execute(() -> {
			for (SessionRemovedNotificationListener listener: removeListeners) {
				listener.notify(notification);
			}
		});
	}
	
	
	@Override
	public void add(SessionAddedNotificationListener listener) {
		// Listeners are kept in a hash set, so adding the same listener twice registers it only
		// once and gives no order of calls.
		addListeners.add(listener);
	}
	
	
	@Override
	public void remove(SessionAddedNotificationListener listener) {
		addListeners.remove(listener);
	}
	
	
	@Override
	public void add(SessionRemovedNotificationListener listener) {
		removeListeners.add(listener);
	}
	
	
	@Override
	public void remove(SessionRemovedNotificationListener listener) {
		removeListeners.remove(listener);
	}
	
	
	/**
	 * Shuts down the notification dispatcher. Already queued
	 * notifications are still distributed.
	 */
	public void shutdown() {
		
		// No new notifications are accepted after this call, and it returns without waiting for
		// the queued ones to finish.
		pool.shutdown();
	}
}
