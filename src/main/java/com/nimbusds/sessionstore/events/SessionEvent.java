package com.nimbusds.sessionstore.events;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TID;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Abstract subject session event.
 */
abstract class SessionEvent {


	/**
	 * The session ID key.
	 */
	private final Base64URL sidKey;


	/**
	 * The session.
	 */
	private final SubjectSession session;


	/**
	 * The tenant ID, {@code null} if not specified.
	 */
	private final @Nullable TID tenantID;


	/**
	 * Creates a new subject session event.
	 *
	 * @param sidKey   The session ID key. Must not be {@code null}.
	 * @param session  The session. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if not specified.
	 */
	protected SessionEvent(final Base64URL sidKey, final SubjectSession session, final @Nullable TID tenantID) {

		// These assertions run only with assertions enabled; without them, null arguments are
		// stored silently.
		assert sidKey != null;
		this.sidKey = sidKey;

		assert session != null;
		this.session = session;

		// A null tenant ID means the tenant is not specified and is kept as such.
		this.tenantID = tenantID;
	}


	/**
	 * Returns the session ID key.
	 *
	 * @return The session ID key.
	 */
	public Base64URL getSIDKey() {

		return sidKey;
	}


	/**
	 * Returns the session.
	 *
	 * @return The session.
	 */
	public SubjectSession getSession() {

		return session;
	}


	/**
	 * Returns the tenant ID.
	 *
	 * @return The tenant ID, {@code null} if not specified.
	 */
	public @Nullable TID getTenantID() {

		return tenantID;
	}
}
