/*
 * Lets Infinispan marshal SubjectSession instances as one JSON string each: writeObject emits the
 * session's JSON form and readObject parses it back, so the format produced by toJSONString must
 * stay readable by parse.
 */
package com.nimbusds.sessionstore.impl.externalizers.json;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.sessionstore.SubjectSession;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * {@link com.nimbusds.sessionstore.SubjectSession} externalizer using JSON
 * serialisation.
 */
public class SubjectSessionExternalizer implements AdvancedExternalizer<SubjectSession> {


	/**
	 * The externalizer identifier.
	 */
	public static final int ID = 10101;


	@Override
	public Set<Class<? extends SubjectSession>> getTypeClasses() {

		Set<Class<? extends SubjectSession>> types = new HashSet<>();

		types.add(SubjectSession.class);

		return types;
	}


	@Override
	public Integer getId() {
		return ID;
	}


	@Override
	public final void writeObject(final ObjectOutput output, final SubjectSession subjectSession)
		throws IOException {

		// writeUTF encodes in modified UTF-8 and rejects strings whose encoding exceeds 65535
		// bytes, so a very large session fails here with an IOException.
		output.writeUTF(subjectSession.toJSONString());
	}


	@Override
	public SubjectSession readObject(final ObjectInput input)
		throws IOException {

		String jsonString = input.readUTF();

		try {
			return SubjectSession.parse(jsonString);

		} catch (ParseException e) {

			// The parse message is prefixed so the IOException says which type failed to read.
			throw new IOException("Couldn't parse subject session: " + e.getMessage(), e);
		}
	}
}
