package com.nimbusds.sessionstore.impl.proto;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.sessionstore.SubjectSession;

import java.io.IOException;

/**
 * Infinispan ProtoStream adapter for {@link SubjectSession} objects, as
 * their JSON object text.
 */
public class SubjectSessionProtoAdapter {
	
	
	/**
	 * Creates a subject session from its JSON object text.
	 *
	 * @param value The JSON object text, {@code null} if none.
	 *
	 * @return The subject session, {@code null} if none.
	 *
	 * @throws IOException If parsing failed.
	 */
	public SubjectSession create(final String value)
		throws IOException {
		
		// Null is returned before parsing, so parse never sees it.
		if (value == null) {
			return null;
		}
		try {
			return SubjectSession.parse(value);
		} catch (ParseException e) {
			// The adapter declares only IOException, so the parse failure is wrapped, keeping its
			// message and cause.
			throw new IOException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Returns the JSON object text of a subject session.
	 *
	 * @param session The subject session, {@code null} if none.
	 *
	 * @return The JSON object text, {@code null} if none.
	 */
	public String getValue(final SubjectSession session) {
		// Produces the JSON object text that create parses back.
		return session != null ? session.toJSONString() : null;
	}
}
