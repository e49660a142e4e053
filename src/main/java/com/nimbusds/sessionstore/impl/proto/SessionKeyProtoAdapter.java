package com.nimbusds.sessionstore.impl.proto;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.sessionstore.impl.SessionKey;
import com.nimbusds.sessionstore.impl.id.SessionKeyWithTID;
import com.nimbusds.tenants.manager.TID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Infinispan ProtoStream adapter for {@link SessionKey} objects, as their
 * tenant prefixed text.
 */
public class SessionKeyProtoAdapter {
	
	
	/**
	 * Creates a session key from its tenant prefixed text.
	 *
	 * @param value The tenant prefixed text, {@code null} if none.
	 *
	 * @return The session key, {@code null} if none.
	 */
	public SessionKey create(final String value) {
		// A null pair from decode gives a null key.
		Pair<TID, String> pair = SessionKeyWithTID.decode(value);
		// The left of the pair is the tenant ID, possibly null; the right is the session ID key
		// text.
		return pair != null ? new SessionKey(new Base64URL(pair.getRight()), pair.getLeft()) : null;
	}
	
	
	/**
	 * Returns the tenant prefixed text of a session key.
	 *
	 * @param sessionKey The session key, {@code null} if none.
	 *
	 * @return The tenant prefixed text, {@code null} if none.
	 */
	public String getValue(final SessionKey sessionKey) {
		// Encodes the tenant ID, null when the key has none, with the key text, in the form decode
		// reads back.
		return sessionKey != null ? SessionKeyWithTID.encode(sessionKey.getTenantID(), sessionKey.getSIDKey().toString()) : null;
	}
}
