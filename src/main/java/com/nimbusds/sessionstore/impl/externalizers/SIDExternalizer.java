/*
 * Lets Infinispan marshal SID values by writing each one as its string form and rebuilding it from
 * that string on read.
 */
package com.nimbusds.sessionstore.impl.externalizers;

import com.nimbusds.common.id.SID;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import org.infinispan.commons.marshall.AdvancedExternalizer;

public class SIDExternalizer implements AdvancedExternalizer<SID> {


	@Override
	public Set<Class<? extends SID>> getTypeClasses() {

		Set<Class<? extends SID>> types = new HashSet<>();
		types.add(SID.class);
		return types;
	}


	@Override
	public Integer getId() {

		// Infinispan writes this id into the stream to choose the externalizer when reading, so it
		// must stay unchanged and unique among registered externalizers.
		return 10102;
	}


	@Override
	public void writeObject(ObjectOutput output, SID sid)
		throws IOException {

		// writeUTF fails with UTFDataFormatException if the encoded string exceeds 65535 bytes.
		output.writeUTF(sid.toString());
	}


	@Override
	public SID readObject(ObjectInput input)
		throws IOException {

		return new SID(input.readUTF());
	}
}
