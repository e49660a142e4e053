package com.nimbusds.sessionstore.notifications;

import com.nimbusds.common.id.SID;
import com.nimbusds.sessionstore.SubjectSession;

/**
 * Session removed notification.
 */
public class SessionRemovedNotification extends SessionNotification {
	
	
	/**
	 * Creates a new session removed notification.
	 *
	 * @param sid     The session ID (SID). Must not be {@code null}.
	 * @param session The session data. Must not be {@code null}.
	 */
	public SessionRemovedNotification(final SID sid, final SubjectSession session) {
		
		// The base constructor rejects a null SID or session.
		super(sid, session);
	}
}
