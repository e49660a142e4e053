/*
 * Marshals subject sessions for Infinispan as a fixed sequence of fields: a version int, the
 * authentication (subject, time, optional ACR, optional AMR list), the session timestamps and
 * limits, optional JSON data and, unless legacy writes are on, optional JSON claims. Each optional
 * value is preceded by a boolean presence flag. readObject must consume fields in exactly the
 * order writeObject emits them, and it accepts entries that stop after the data section, so both
 * layouts read back.
 */
package com.nimbusds.sessionstore.impl.ext;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * Infinispan {@link com.nimbusds.sessionstore.SubjectSession subject session} 
 * externaliser / persister.
 */
public class SubjectSessionExternalizer implements AdvancedExternalizer<SubjectSession> {
	
	
	public static final int VERSION = 1;
	
	
	/**
	 * When true, writeObject leaves out the claims section, producing the older layout that
	 * readObject still accepts.
	 */
	private boolean enableLegacyWrite = false;


	protected void setEnableLegacyWrite(final boolean enable) {
		
		enableLegacyWrite = enable;
	}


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
	public final void writeObject(final ObjectOutput output, final SubjectSession subjectSession)
	
		throws IOException {
		
		output.writeInt(VERSION);
		
		SubjectAuthentication auth = subjectSession.getSubjectAuthentication();
		output.writeUTF(auth.getSubject().getValue());
		// Dates are stored as epoch milliseconds via getTime and rebuilt with new Date(long).
		output.writeLong(auth.getTime().getTime());
		
		if (auth.getACR() != null) {
			output.writeBoolean(true);
			output.writeUTF(auth.getACR().getValue());
		} else {
			output.writeBoolean(false);
		}
		
		// A null list writes only false and reads back as null, while an empty list writes true
		// and size 0 and reads back as an empty list. For example, two AMRs write true, 2, then
		// two strings.
		if (auth.getAMRList() != null) {
			output.writeBoolean(true);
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
			// writeUTF uses a two-byte length prefix, so JSON longer than 65535 encoded bytes
			// fails with UTFDataFormatException.
			output.writeUTF(subjectSession.getData().toJSONString());
		} else {
			output.writeBoolean(false);
		}

		if (! enableLegacyWrite) {
			// Claims section, omitted in legacy writes
			if (subjectSession.getClaims() != null) {
				output.writeBoolean(true);
				output.writeUTF(subjectSession.getClaims().toJSONString());
			} else {
				output.writeBoolean(false);
			}
		}
	}


	@Override
	public SubjectSession readObject(final ObjectInput input)
		
		throws IOException, ClassNotFoundException {
		
		int serVersion = input.readInt();
		
		// Versions below 1 are rejected, and other values are read with the version 1 layout.
		if (serVersion < 1)
			throw new IOException("Unsupported serialization version: " + serVersion);
		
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
				data = JSONObjectUtils.parse(input.readUTF());
				
			} catch (ParseException e) {
				throw new IOException("Invalid JSON object: " + e.getMessage(), e);
			}
		}

		JSONObject claims = null;
		boolean jsonClaimsFollow;

		// Hitting the end of the stream at the claims flag is treated as no claims, which is how
		// legacy-written entries read back; any other read error still propagates.
		try {
			jsonClaimsFollow = input.readBoolean();

		} catch (EOFException e) {
			// Legacy entry without a claims section
			jsonClaimsFollow = false;
		}

		if (jsonClaimsFollow) {
			try {
				claims = JSONObjectUtils.parse(input.readUTF());

			} catch (ParseException e) {
				throw new IOException("Invalid claims JSON object: " + e.getMessage(), e);
			}
		}

		// The constructor takes claims before data, the reverse of the stream order, and has no
		// last-access parameter, so that time is restored separately below.
		SubjectSession session = new SubjectSession(
			auth, created, maxLifetime, authLifetime, maxIdleTime, claims, data);
		
		session.setLastAccessTime(lastAccess);
		
		return session;
	}
}
