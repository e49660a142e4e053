/*
 * Converts session IDs to and from the Infinispan marshalling stream. writeObject puts a version
 * int followed by the ID's string form, and readObject must consume the same two values in the
 * same order to rebuild the ID.
 */
package com.nimbusds.sessionstore.impl.ext;

import com.nimbusds.common.id.SID;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * Infinispan {@link com.nimbusds.common.id.SID Session ID} externaliser / persister.
 */
public class SIDExternalizer implements AdvancedExternalizer<SID> {
	

	public static final int VERSION = 1;


	@Override
	public Set<Class<? extends SID>> getTypeClasses() {
	
		Set<Class<? extends SID>> types = new HashSet<>();
		types.add(SID.class);
		return types;
	}
	

	@Override
	public Integer getId() {
	
		return 10102;
	}


	@Override
	public void writeObject(final ObjectOutput output, final SID sid)
	
		throws IOException {
		
		output.writeInt(VERSION);
		
		output.writeUTF(sid.toString());	
	}


	@Override
	public SID readObject(final ObjectInput input)
		
		throws IOException, ClassNotFoundException {
		
		int serVersion = input.readInt();
		
		// Versions below 1 are rejected, and any higher number is read with this same layout.
		if (serVersion < 1)
			throw new IOException("Unsupported serialization version: " + serVersion);
		
		return new SID(input.readUTF());
	}
}
