package com.nimbusds.sessionstore.notifications;

/**
 * Session removed notification listener.
 */
public interface SessionRemovedNotificationListener {
	
	
	/**
	 * Notifies about a removed session.
	 *
	 * @param notification The notification. Must not be {@code null}.
	 */
	void notify(final SessionRemovedNotification notification);
}
