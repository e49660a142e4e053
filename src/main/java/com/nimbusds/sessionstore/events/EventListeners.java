package com.nimbusds.sessionstore.events;

/**
 * Interface for managing session event listeners.
 */
public interface EventListeners {
	

	/**
	 * Adds a session added event listener.
	 *
	 * @param listener The listener. Must not be {@code null}.
	 */
	void add(final SessionAddedEventListener listener);


	/**
	 * Removes a session added event listener.
	 *
	 * @param listener The listener. Must not be {@code null}.
	 */
	void remove(final SessionAddedEventListener listener);


	/**
	 * Adds a session removed event listener.
	 *
	 * @param listener The listener. Must not be {@code null}.
	 */
	void add(final SessionRemovedEventListener listener);


	/**
	 * Removes a session removed event listener.
	 *
	 * @param listener The listener. Must not be {@code null}.
	 */
	void remove(final SessionRemovedEventListener listener);
}
