package com.nimbusds.sessionstore.events;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.impl.id.SIDGenerator;
import com.nimbusds.tenants.manager.TID;

/**
 * Subject session added event.
 */
public class SessionAddedEvent extends SessionEvent {


	/**
	 * The issuer.
	 */
	private final Issuer issuer;


	/**
	 * The session ID.
	 */
	private final SID sid;


	/**
	 * Creates a new subject session added event.
	 *
	 * @param issuer  The issuer. Must not be {@code null}.
	 * @param sid     The session ID. Must not be {@code null}.
	 * @param session The session. Must not be {@code null}.
	 * @param tid     The tenant ID, {@code null} if not specified.
	 */
	public SessionAddedEvent(final Issuer issuer,
				 final SID sid,
				 final SubjectSession session,
				 final TID tid) {

		// The base event holds only the key extracted from the SID; the full SID is kept here as
		// well.
		super(SIDGenerator.extractSIDKey(sid), session, tid);

		// Checked only when assertions are enabled; otherwise a null issuer is stored as given.
		assert issuer != null;

		this.issuer = issuer;

		this.sid = sid;
	}


	/**
	 * Returns the issuer.
	 *
	 * @return The issuer.
	 */
	public Issuer getIssuer() {

		return issuer;
	}


	/**
	 * Returns the session ID.
	 *
	 * @return The session ID.
	 */
	public SID getSessionID() {

		return sid;
	}
}
