/*
 * Converts subject keys to and from Infinispan's binary stream form, writing a version integer and
 * then the key's string form, and on read checking the version and parsing the string back into a
 * key.
 */
package com.nimbusds.sessionstore.impl;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * Subject key externalizer for Infinispan.
 */
public class SubjectKeyExternalizer implements AdvancedExternalizer<SubjectKey> {


	/**
	 * The serialisation version.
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

		return 10100;
	}
	
	
	@Override
	public void writeObject(final ObjectOutput output, final SubjectKey subjectKey)
		throws IOException {

		output.writeInt(VERSION);		
		output.writeUTF(subjectKey.toString());
	}

	
	@Override
	public SubjectKey readObject(ObjectInput input)
		throws IOException, ClassNotFoundException {
	
		int serVersion = input.readInt();
		
		if (serVersion != VERSION) {
			throw new IOException("Unsupported serialization version");
		}

		// parse signals a malformed string by returning null, which is turned into an IOException
		// so a corrupt entry fails the read instead of yielding a null key.
		SubjectKey key = SubjectKey.parse(input.readUTF());

		if (key == null) {
			throw new IOException("Invalid subject key");
		}

		return key;
	}
}
