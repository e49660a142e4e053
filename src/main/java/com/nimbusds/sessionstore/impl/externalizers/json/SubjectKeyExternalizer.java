/*
 * Lets Infinispan marshal SubjectKey instances by writing each one as a single JSON string and
 * rebuilding it by parsing that string back; the cache manager matches this externalizer by its
 * fixed ID and the type set it reports.
 */
package com.nimbusds.sessionstore.impl.externalizers.json;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.sessionstore.impl.SubjectKey;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * {@link SubjectKey} externalizer using JSON serialisation.
 */
public class SubjectKeyExternalizer implements AdvancedExternalizer<SubjectKey> {


	/**
	 * The externalizer identifier.
	 */
	public static final int ID = 10100;


	@Override
	public Set<Class<? extends SubjectKey>> getTypeClasses() {

		Set<Class<? extends SubjectKey>> types = new HashSet<>();

		types.add(SubjectKey.class);

		return types;
	}


	@Override
	public Integer getId() {
		return ID;
	}


	@Override
	public void writeObject(final ObjectOutput output, final SubjectKey subjectKey)
		throws IOException {

		output.writeUTF(subjectKey.toJSONString());
	}


	@Override
	public SubjectKey readObject(final ObjectInput input)
		throws IOException {

		try {
			// A parse failure is rethrown as IOException, the only checked exception readObject
			// may throw, with the original as its cause.
			return SubjectKey.parse(input.readUTF());

		} catch (ParseException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
