/*
 * Writes subject keys as a version int plus the key's subject:number string, and reads them back
 * by parsing that string.
 */
package com.nimbusds.sessionstore;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * Subject key advanced externalizer for Infinispan.
 *
 * @see SubjectKey
 */
public class SubjectKeyExternalizer implements AdvancedExternalizer<SubjectKey> {
	
	
	/**
	 * The serialisation version level.
	 */
	public static final int VERSION = 1;


	@Override
	public Set<Class<? extends SubjectKey>> getTypeClasses() {

		Set<Class<? extends SubjectKey>> types = new HashSet<>();
		types.add(SubjectKey.class);
		return types;
	}


	@Override
	public Integer getId() {

		// Must differ from the 10102 used for session IDs.
		return 10100;
	}


	@Override
	public void writeObject(final ObjectOutput output, final SubjectKey subjectKey)
		throws IOException {

		output.writeInt(VERSION);
		output.writeUTF(subjectKey.toString());
	}


	@Override
	public SubjectKey readObject(final ObjectInput input)
		throws IOException, ClassNotFoundException {

		int serVersion = input.readInt();

		if (serVersion != VERSION) {
			throw new IOException("Unsupported serialization version");
		}

		// The parse splits at the last colon, so "a:b:2" gives subject "a:b" and slot 2. It
		// returns null when there is no colon, when the number is not an integer, or when the slot
		// is below 1.
		SubjectKey key = SubjectKey.parse(input.readUTF());

		if (key == null) {
			throw new IOException("Invalid subject key");
		}

		return key;
	}
}
