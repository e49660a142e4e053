package com.nimbusds.sessionstore.impl;

import com.nimbusds.sessionstore.SubjectSession;

import java.util.Map;

/**
 * Session utility methods.
 */
class SessionUtils {


	/**
	 * Finds the oldest currently active session.
	 *
	 * @param sessions The sessions to find the oldest from. Must not be
	 *                 {@code null}.
	 *
	 * @return The oldest currently active session, {@code null} if none.
	 */
	static Map.Entry<String, SubjectSession> findOldest(final Map<String, SubjectSession> sessions) {

		// Stays null for an empty map.
		Map.Entry<String, SubjectSession> oldest = null;

		for (Map.Entry<String, SubjectSession> en: sessions.entrySet()) {

			if (oldest == null) {
				oldest = en;
				continue;
			}

			// The comparison is strict, so on equal creation times the first entry met in
			// iteration order wins.
			if (en.getValue().getCreationTime().isBefore(oldest.getValue().getCreationTime())) {
				oldest = en;
			}
		}

		return oldest;
	}


	/**
	 * Prevents instantiation.
	 */
	private SessionUtils() {}
}
