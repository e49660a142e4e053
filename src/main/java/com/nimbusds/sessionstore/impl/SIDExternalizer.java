/*
 * Converts session IDs to and from Infinispan's binary stream form: writeObject emits a version
 * integer followed by the ID's string form, and readObject checks that version before rebuilding
 * the ID from the string.
 */
package com.nimbusds.sessionstore.impl;

import com.nimbusds.common.id.SID;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * Session ID externalizer for Infinispan.
 */
public class SIDExternalizer implements AdvancedExternalizer<SID> {
	
	
	/**
	 * The serialisation version.
	 */
	public static final int VERSION = 1;
	

	@Override
	public Set<Class<? extends SID>> getTypeClasses() {

		Set<Class<? extends SID>> types = new HashSet<>();
		types.add(SID.class);
		return types;
	}


	@Override
	public Integer getId() {

		// Infinispan writes this ID into the stream to select the externalizer on read, so it must
		// stay fixed and differ from the other externalizers' IDs.
		return 10102;
	}
	
	
	@Override
	public void writeObject(final ObjectOutput output, final SID sid)
		throws IOException {

		output.writeInt(VERSION);		
		output.writeUTF(sid.toString());
	}

	
	@Override
	public SID readObject(ObjectInput input)
		throws IOException, ClassNotFoundException {
	
		int serVersion = input.readInt();
		
		if (serVersion != VERSION) {
			throw new IOException("Unsupported serialization version");
		}
		
		return new SID(input.readUTF());
	}
}
