/*
 * Marshals subject keys for Infinispan as a version int followed by the key's string form. Reading
 * back parses that string, so the string must round-trip through SubjectKey.parse.
 */
package com.nimbusds.sessionstore.impl.ext;

import com.nimbusds.sessionstore.impl.SubjectKey;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * Parsable subject key externaliser / persister.
 */
public class SubjectKeyExternalizer implements AdvancedExternalizer<SubjectKey> {
	

	public static final int VERSION = 1;


	@Override
	public Set<Class<? extends SubjectKey>> getTypeClasses() {
	
		Set<Class<? extends SubjectKey>> types = new HashSet<>();
		types.add(SubjectKey.class);
		return types;
	}
	

	@Override
	public Integer getId() {
	
		// Externalizer id that tags these entries, and it must differ from the other
		// externalizers' ids.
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
		
		if (serVersion < 1)
			throw new IOException("Unsupported serialization version: " + serVersion);
		
		SubjectKey key = SubjectKey.parse(input.readUTF());
		
		// parse signals an unreadable key with null, which is turned into an IOException so a bad
		// entry fails marshalling instead of yielding a null key.
		if (key == null)
			throw new IOException("Invalid subject key");
		
		return key;
	}
}
