/*
 * Serialises session IDs for Infinispan marshalling as a version int followed by the SID string,
 * and rebuilds them by reading the two fields back in the same order.
 */
package com.nimbusds.sessionstore;

import com.nimbusds.common.id.SID;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * Session ID advanced externalizer for Infinispan.
 *
 * @see SID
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

		// This externalizer ID must differ from the ID of every other registered externalizer,
		// such as the 10100 used for subject keys.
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

		// Data written under any other version number is rejected with an IOException rather than
		// misread.
		if (serVersion != VERSION) {
			throw new IOException("Unsupported serialization version");
		}

		return new SID(input.readUTF());
	}
}
