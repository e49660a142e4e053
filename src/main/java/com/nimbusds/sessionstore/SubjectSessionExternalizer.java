/*
 * Converts a subject session to a fixed sequence of primitive values for Infinispan and rebuilds
 * it from that sequence. writeObject emits a version number, the authentication fields, the
 * session timing values and the optional JSON data, and readObject must consume the same fields in
 * the same order and types. Any change to one method needs the matching change in the other. Each
 * optional value is preceded by a boolean presence flag.
 */
package com.nimbusds.sessionstore;

import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;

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
 * Infinispan externalizer for a {@link SubjectSession}.
 */
public class SubjectSessionExternalizer implements AdvancedExternalizer<SubjectSession> {


	/**
	 * Version number of the serialised formats.
	 */
	public static final int VERSION = 1;


	/**
	 * Only the exact SubjectSession class is registered for this externalizer.
	 */
	@Override
	public Set<Class <? extends SubjectSession>> getTypeClasses() {
		Set<Class<? extends SubjectSession>> types = new HashSet<>();
		types.add(SubjectSession.class);
		return types;
	}


	@Override
	public Integer getId() {
		// Infinispan uses this fixed number in the stream to select this externalizer when
		// reading.
		return 10101;
	}


	@Override
	public void writeObject(final ObjectOutput output, 
				final SubjectSession subjectSession)
		throws IOException {

		output.writeInt(VERSION);

		SubjectAuthentication auth = subjectSession.getSubjectAuthentication();

		output.writeUTF(auth.getSubject().getValue());

		// The authentication time is stored as epoch milliseconds and restored with new
		// Date(long).
		output.writeLong(auth.getTime().getTime());

		// The flag tells readObject whether a UTF string follows, so a null ACR reads back as
		// null.
		if (auth.getACR() != null) {
			output.writeBoolean(true);
			output.writeUTF(auth.getACR().getValue());
		} else {
			output.writeBoolean(false);
		}

		if (auth.getAMRList() != null) {
			output.writeBoolean(true);
			// The count comes before the entries so the reader knows how many to read; an empty
			// list writes 0 and reads back as an empty list, not null.
			output.writeInt(auth.getAMRList().size());
			for (AMR amr: auth.getAMRList()) {
				output.writeUTF(amr.getValue());
			}
		} else {
			output.writeBoolean(false);
		}

		output.writeLong(subjectSession.getCreationTime().getTime());
		output.writeLong(subjectSession.getLastAccessTime().getTime());
		output.writeLong(subjectSession.getMaxLifetime());
		output.writeLong(subjectSession.getAuthLifetime());
		output.writeLong(subjectSession.getMaxIdleTime());

		if (subjectSession.getData() != null) {
			output.writeBoolean(true);
			// writeUTF accepts at most 65535 encoded bytes, so larger JSON data makes the write
			// fail with an IOException.
			output.writeUTF(subjectSession.getData().toJSONString());
		} else {
			output.writeBoolean(false);
		}
	}


	@Override
	public SubjectSession readObject(final ObjectInput input)
		throws IOException, ClassNotFoundException {

		int serVersion = input.readInt();

		// A stream written with any other version is rejected instead of being misread.
		if (serVersion != VERSION)
			throw new IOException("Unsupported serialization version");

		// Subject auth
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
				// The parse error is wrapped because readObject may only throw IOException or
				// ClassNotFoundException.
				throw new IOException("Invalid JSON object: " + e.getMessage(), e);
			}
		}
		SubjectSession session = new SubjectSession(auth, created, maxLifetime, authLifetime, maxIdleTime, data);
		// The constructor takes no last access time, so the stored value is applied after
		// construction.
		session.setLastAccessTime(lastAccess);
		return session;
	}
}
