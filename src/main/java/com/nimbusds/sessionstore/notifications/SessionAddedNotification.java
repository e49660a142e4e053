package com.nimbusds.sessionstore.notifications;

import com.nimbusds.common.id.SID;
import com.nimbusds.sessionstore.SubjectSession;

/**
 * Session added notification.
 */
public class SessionAddedNotification extends SessionNotification {
	
	
	/**
	 * Creates a new session added notification.
	 *
	 * @param sid     The session ID (SID). Must not be {@code null}.
	 * @param session The session data. Must be not {@code null}.
	 */
	public SessionAddedNotification(final SID sid, final SubjectSession session) {
		
		// The null checks on both arguments are done in the base constructor.
		super(sid, session);
	}
}
