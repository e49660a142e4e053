package com.nimbusds.sessionstore.notifications;

/**
 * Session added notification listener.
 */
public interface SessionAddedNotificationListener {
	
	
	/**
	 * Notifies about an added session.
	 *
	 * @param notification The notification. Must not be {@code null}.
	 */
	void notify(final SessionAddedNotification notification);
}
