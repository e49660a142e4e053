/*
 * Converts subject sessions to and from Infinispan's binary stream form. writeObject emits a
 * version integer, the authentication (subject, time, optional ACR, optional AMR list), then the
 * session times, lifetimes and optional JSON data, and readObject consumes the same fields in the
 * same order to rebuild the session. Each optional value is preceded by a boolean flag telling the
 * reader whether it follows, so any change to the write order must be mirrored in the read order.
 */
package com.nimbusds.sessionstore.impl;

import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * Subject session externalizer for Infinispan.
 */
public class SubjectSessionExternalizer implements AdvancedExternalizer<SubjectSession> {
	
	
	/**
	 * The serialisation version.
	 */
	public static final int VERSION = 1;
	

	@Override
	public Set<Class<? extends SubjectSession>> getTypeClasses() {

		Set<Class<? extends SubjectSession>> types = new HashSet<>();
		types.add(SubjectSession.class);
		return types;
	}


	@Override
	public Integer getId() {

		return 10101;
	}
	
	
	@Override
	public void writeObject(final ObjectOutput output, final SubjectSession subjectSession)
		throws IOException {

		output.writeInt(VERSION);
		
		// Subject authentication
		SubjectAuthentication auth = subjectSession.getSubjectAuthentication();
		output.writeUTF(auth.getSubject().getValue());
		// Dates are stored as epoch milliseconds and restored with new Date(long) on read.
		output.writeLong(auth.getTime().getTime());
		
		if (auth.getACR() != null) {
			output.writeBoolean(true);
			output.writeUTF(auth.getACR().getValue());
		} else {
			output.writeBoolean(false);
		}
		
		if (auth.getAMRList() != null) {
			output.writeBoolean(true);
			// The count comes first so the reader knows how many AMR strings to read; an empty
			// list writes true then 0 and reads back as an empty list, not null.
			output.writeInt(auth.getAMRList().size());
			for (AMR amr: auth.getAMRList()) {
				output.writeUTF(amr.getValue());
			}
		} else {
			output.writeBoolean(false);
		}
		
		// Subject session data
		output.writeLong(subjectSession.getCreationTime().getTime());
		output.writeLong(subjectSession.getLastAccessTime().getTime());
		output.writeLong(subjectSession.getMaxLifetime());
		output.writeLong(subjectSession.getAuthLifetime());
		output.writeLong(subjectSession.getMaxIdleTime());
		if (subjectSession.getData() != null) {
			output.writeBoolean(true);
			// writeUTF caps the encoded string at 65535 bytes, so larger session data makes the
			// write fail with an IOException.
			output.writeUTF(subjectSession.getData().toJSONString());
		} else {
			output.writeBoolean(false);
		}
	}

	
	@Override
	public SubjectSession readObject(ObjectInput input)
		throws IOException, ClassNotFoundException {
	
		int serVersion = input.readInt();
		
		// Data written under any other version is rejected rather than misread.
		if (serVersion != VERSION) {
			throw new IOException("Unsupported serialization version");
		}
		
		// Subject authentication
		Subject subject = new Subject(input.readUTF());
		Date authTime = new Date(input.readLong());
		
		ACR acr = null;
		
		boolean acrFollows = input.readBoolean();
		
		if (acrFollows) {
			acr = new ACR(input.readUTF());
		}
		
		List<AMR> amrList = null;
		
		boolean amrListFollows = input.readBoolean();
		
		if (amrListFollows) {
			int listSize = input.readInt();
			amrList = new ArrayList<>(listSize);
			for (int i=0; i < listSize; i++) {
				amrList.add(new AMR(input.readUTF()));
			}
		}
		
		SubjectAuthentication auth = new SubjectAuthentication(subject, authTime, acr, amrList);
		
		// Subject session data
		Date created = new Date(input.readLong());
		Date lastAccess = new Date(input.readLong());
		long maxLifetime = input.readLong();
		long authLifetime = input.readLong();
		long maxIdleTime = input.readLong();
		
		JSONObject data = null;
		
		boolean jsonDataFollows = input.readBoolean();
		
		if (jsonDataFollows) {
			try {
				data = JSONObjectUtils.parseJSONObject(input.readUTF());
			} catch (ParseException e) {
				// A malformed stored JSON string surfaces as an IOException, matching the method's
				// other read failures.
				throw new IOException("Invalid JSON object: " + e.getMessage(), e);
			}
		}
		
		SubjectSession session = new SubjectSession(auth, created, maxLifetime, authLifetime, maxIdleTime, data);
		// The constructor takes no last-access time, so it is restored afterwards from the stored
		// value.
		session.setLastAccessTime(lastAccess);
		
		return session;
	}
}
