package com.nimbusds.sessionstore;

import com.nimbusds.common.id.SID;

/**
 * Thrown to indicate a session ID collision on adding a session.
 */
public class SIDCollisionException extends Exception {
	
	
	/**
	 * Creates a new session ID collision exception.
	 *
	 * @param sid The colliding session ID. Must not be {@code null}.
	 */
	public SIDCollisionException(final SID sid) {
		// The message ends with the colliding session ID as its toString renders it.
		super("Session ID collision: " + sid);
	}
}
