package com.nimbusds.sessionstore.notifications;

/**
 * Session store notifications configuration.
 */
public interface NotificationListeners {
	
	
	/**
	 * Adds a session added notification listener.
	 *
	 * @param listener The listener to add. Must not be {@code null}.
	 */
	void add(final SessionAddedNotificationListener listener);
	
	
	/**
	 * Removes a session added notification listener.
	 *
	 * @param listener The listener to remove. Must not be {@code null}.
	 */
	void remove(final SessionAddedNotificationListener listener);
	
	
	/**
	 * Adds a session removed notification listener.
	 *
	 * @param listener The listener to add. Must not be {@code null}.
	 */
	void add(final SessionRemovedNotificationListener listener);
	
	
	/**
	 * Removes a session removed notification listener.
	 *
	 * @param listener The listener to remove. Must not be {@code null}.
	 */
	void remove(final SessionRemovedNotificationListener listener);
}
