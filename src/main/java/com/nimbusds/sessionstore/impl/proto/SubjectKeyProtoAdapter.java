package com.nimbusds.sessionstore.impl.proto;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.sessionstore.impl.SubjectKey;

import java.io.IOException;

/**
 * Infinispan ProtoStream adapter for {@link SubjectKey} objects, as their
 * JSON array text.
 */
public class SubjectKeyProtoAdapter {
	
	
	/**
	 * Creates a subject key from its JSON array text.
	 *
	 * @param value The JSON array text, {@code null} if none.
	 *
	 * @return The subject key, {@code null} if none.
	 *
	 * @throws IOException If parsing failed.
	 */
	public SubjectKey create(final String value)
		throws IOException {
		
		// Null is returned before parsing, so parse never sees it.
		if (value == null) {
			return null;
		}
		try {
			return SubjectKey.parse(value);
		} catch (ParseException e) {
			// The adapter declares only IOException, so the parse failure is wrapped, keeping its
			// message and cause.
			throw new IOException(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Returns the JSON array text of a subject key.
	 *
	 * @param subjectKey The subject key, {@code null} if none.
	 *
	 * @return The JSON array text, {@code null} if none.
	 */
	public String getValue(final SubjectKey subjectKey) {
		// Produces the JSON array text that create parses back.
		return subjectKey != null ? subjectKey.toJSONString() : null;
	}
}
