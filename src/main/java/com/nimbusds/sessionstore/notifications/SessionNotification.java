package com.nimbusds.sessionstore.notifications;

import com.nimbusds.common.id.SID;
import com.nimbusds.sessionstore.SubjectSession;

/**
 * Base class for session notifications.
 */
abstract class SessionNotification {
	
	
	/**
	 * The session ID (SID).
	 */
	private final SID sid;
	
	
	/**
	 * The session.
	 */
	private final SubjectSession session;
	
	
	/**
	 * Creates a new abstract session notification. Intended for internal
	 * use.
	 *
	 * @param sid     The session ID (SID). Must not be {@code null}.
	 * @param session The session data. Must not be {@code null}.
	 */
	public SessionNotification(final SID sid, final SubjectSession session) {
		
		// Each argument is checked before its field is set, so a null value throws
		// IllegalArgumentException and no notification with a missing SID or session is ever
		// created.
		if (sid == null) {
			throw new IllegalArgumentException("The session ID must not be null");
		}
		
		this.sid = sid;
		
		if (session == null) {
			throw new IllegalArgumentException("The session must not be null");
		}
		
		this.session = session;
	}
	
	
	/**
	 * Returns the session ID (SID).
	 *
	 * @return The session ID (SID).
	 */
	public SID getSessionID() {
		
		return sid;
	}
	
	
	/**
	 * Returns the session data.
	 *
	 * @return The session data.
	 */
	public SubjectSession getSession() {
		
		return session;
	}
}
