package com.nimbusds.sessionstore;

/**
 * The policy to apply when a subject's session quota is exhausted.
 */
public enum SessionQuotaExhaustionPolicy {
	
	
	/**
	 * Ends the oldest session of the subject to make room for the new
	 * one.
	 */
	CLOSE_OLD_SESSION,
	
	
	/**
	 * Denies the new session.
	 */
	DENY_LOGIN
}
