package com.nimbusds.sessionstore;

import com.nimbusds.oauth2.sdk.id.Subject;

/**
 * Thrown to indicate that a subject has exhausted his session quota.
 */
public class SessionQuotaException extends Exception {
	
	
	/**
	 * Creates a new session quota exception.
	 *
	 * @param subject The subject. Must not be {@code null}.
	 * @param quota   The session quota that was reached.
	 */
	public SessionQuotaException(final Subject subject, final int quota) {
		// For quota 2 and subject alice this reads "Session quota of 2 exhausted for subject
		// alice"; the store tests match this exact text.
		super("Session quota of " + quota + " exhausted for subject " + subject);
	}
}
