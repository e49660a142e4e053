package com.nimbusds.sessionstore.impl;

import com.nimbusds.jose.util.Base64URL;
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
	static Map.Entry<Base64URL, SubjectSession> findOldest(final Map<Base64URL, SubjectSession> sessions) {

		// Stays null for an empty map.
		Map.Entry<Base64URL, SubjectSession> oldest = null;

		for (Map.Entry<Base64URL, SubjectSession> en: sessions.entrySet()) {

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
