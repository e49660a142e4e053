package com.nimbusds.sessionstore.impl;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TID;

import java.util.EventObject;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Notification event issued when a subject session expires.
 */
@Immutable
final class SubjectSessionExpiredEvent extends EventObject {


	/**
	 * The corresponding session key.
	 */
	private final Base64URL sidKey;


	/**
	 * The subject session, {@code null} if none.
	 */
	private final @Nullable SubjectSession session;


	/**
	 * The tenant ID, {@code null} if not specified.
	 */
	private final @Nullable TID tenantID;


	/**
	 * Creates a new session expiration event.
	 *
	 * @param source     The object that emitted the event.
	 * @param sidKey     The corresponding session key.
	 *                   Must not be {@code null}.
	 * @param session    The subject session, {@code null} if none.
	 * @param tenantID   The tenant ID, {@code null} if not specified.
	 */
	SubjectSessionExpiredEvent(final Object source, final Base64URL sidKey, final @Nullable SubjectSession session, final @Nullable TID tenantID) {

		// The EventObject constructor rejects a null source with IllegalArgumentException.
		super(source);

		// The session key is kept even when the session itself is absent.
		this.sidKey = sidKey;

		// May be null, so consumers must check before reading session details.
		this.session = session;

		// Null means the tenant is not specified, not that the event applies to every tenant.
		this.tenantID = tenantID;
	}


	/**
	 * Returns the corresponding session key.
	 *
	 * @return The session key.
	 */
	Base64URL getSIDKey() {

		return sidKey;
	}


	/**
	 * Returns the expired subject session.
	 *
	 * @return The subject session, {@code null} if none.
	 */
	@Nullable
	SubjectSession getSubjectSession() {

		return session;
	}


	/**
	 * Returns the tenant ID.
	 *
	 * @return The tenant ID, {@code null} if not specified.
	 */
	@Nullable
	TID getTenantID() {

		return tenantID;
	}
}
