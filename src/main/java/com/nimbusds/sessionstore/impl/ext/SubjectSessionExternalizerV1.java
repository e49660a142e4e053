/*
 * Serialises SubjectSession objects for Infinispan as the version int 1, then the subject
 * authentication, five long timestamps and lifetimes, and finally the optional data and claims
 * JSON, each written as a presence boolean followed by a UTF string. writeObject and readObject
 * must walk exactly the same field order. readObject rejects any other version. If the stream ends
 * where the claims flag would be, readObject treats the session as having no claims, so streams
 * written with legacy mode on, which stop after the data, still decode.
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
 * Externalizer of {@link com.nimbusds.sessionstore.SubjectSession}
 * instances. Note that this implementation writes a version integer
 * (VERSION 0x01) followed by the serialised fields. The version number can
 * be used to support different serialised object structures.
 *
 * <p>Supported formats:
 *
 * <ul>
 *     <li>VERSION 0x01
 * </ul>
 */
public class SubjectSessionExternalizerV1 implements AdvancedExternalizer<SubjectSession> {

	
	/**
	 * The externalizer format version.
	 */
	public static final int VERSION = 1;


	/**
	 * {@code true} to write in the legacy format, without the claims.
	 */
	private boolean enableLegacyWrite = false;
	
	
	/**
	 * Sets compatibility mode.
	 * 
	 * @param enable If {@code true} will write the session in the legacy
	 *               format, omitting the claims.
	 */
	protected void setEnableLegacyWrite(final boolean enable) {
		// When true, writeObject stops after the data, writing no claims flag at all.
		enableLegacyWrite = enable;
	}
	
	
	@Override
	public Set<Class<? extends SubjectSession>> getTypeClasses() {
		
		var types = new HashSet<Class<? extends SubjectSession>>();
		types.add(SubjectSession.class);
		return types;
	}
	
	
	@Override
	public Integer getId() {
		// Infinispan matches stored bytes to an externalizer by this id, so it must stay fixed
		// once data has been written with it.
		return 10101;
	}
	
	
	@Override
	public final void writeObject(final ObjectOutput output,
				      final SubjectSession subjectSession)
		throws IOException {
		
		output.writeInt(VERSION); // version 1
		
		var auth = subjectSession.getSubjectAuthentication();

		// Serialise auth
		output.writeUTF(auth.getSubject().getValue());
		output.writeLong(auth.getTime().getTime());
		// Every optional field is preceded by a boolean, which readObject checks before reading
		// the value.
		if (auth.getACR() != null) {
			output.writeBoolean(true);
			output.writeUTF(auth.getACR().getValue());
		} else {
			output.writeBoolean(false);
		}
		if (auth.getAMRList() != null) {
			output.writeBoolean(true);
			// The count goes before the entries so the reader knows how many strings to read: two
			// AMRs write 2, then two UTF strings. An empty list writes true, then 0.
			output.writeInt(auth.getAMRList().size());
			for (AMR amr: auth.getAMRList()) {
				output.writeUTF(amr.getValue());
			}
		} else {
			output.writeBoolean(false);
		}

		// Dates are stored as epoch milliseconds and rebuilt with new Date(long) on read.
		output.writeLong(subjectSession.getCreationTime().getTime());
		output.writeLong(subjectSession.getLastAccessTime().getTime());
		output.writeLong(subjectSession.getMaxLifetime());
		output.writeLong(subjectSession.getAuthLifetime());
		output.writeLong(subjectSession.getMaxIdleTime());
		
		if (subjectSession.getData() != null) {
			
			output.writeBoolean(true);
			// writeUTF throws UTFDataFormatException if the encoded JSON exceeds 65535 bytes.
			output.writeUTF(subjectSession.getData().toJSONString());
			
		} else {
		
			output.writeBoolean(false);
		}
		
		// Claims go last, so readers that stop after the data still work
		
		if (! enableLegacyWrite) {
		
			// The claims come after the data, so a reader that stops after the data can still read
			// this stream.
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
		
		// Only version 1 is understood; any other leading int aborts the read before any field is
		// consumed.
		if (serVersion != VERSION) {
		
			throw new IOException("Unsupported serialization version: " + serVersion);
		}
		
		// Deserialise auth
		var subject = new Subject(input.readUTF());
		var authTime = new Date(input.readLong());
		ACR acr = null;
		var acrFollows = input.readBoolean();
		if (acrFollows) {
			acr = new ACR(input.readUTF());
		}
		List<AMR> amrList = null;
		var amrListFollows= input.readBoolean();
		if (amrListFollows) {
			int listSize = input.readInt();
			// The size read from the stream is used as the initial capacity. A size of 0 yields an
			// empty list, not null.
			amrList = new ArrayList<>(listSize);
			for (int i=0; i < listSize; i++) {
				amrList.add(new AMR(input.readUTF()));
			}
		}
		var auth = new SubjectAuthentication(subject, authTime, acr, amrList);

		var created = new Date(input.readLong());
		var lastAccess = new Date(input.readLong());
		var maxLifetime = input.readLong();
		var authLifetime = input.readLong();
		var maxIdleTime = input.readLong();
		
		JSONObject data = null;
		
		var jsonDataFollows = input.readBoolean();
		
		if (jsonDataFollows) {
		
			try {
				data = JSONObjectUtils.parse(input.readUTF());
				
			} catch (ParseException e) {
			
				// JSON syntax errors are rethrown as IOException to fit the externalizer contract.
				throw new IOException("Invalid JSON object: " + e.getMessage(), e);
			}
		}
		
		JSONObject claims = null;

		// Stays false when the stream ends early, meaning no claims.
		var jsonClaimsFollow = false;
		try {
			// An EOFException here means a legacy stream that stops after the data; it is not an
			// error.
			jsonClaimsFollow = input.readBoolean();
		} catch (EOFException e) {
			// Legacy format, the claims are not serialised
		}

		if (jsonClaimsFollow) {
			try {
				claims = JSONObjectUtils.parse(input.readUTF());
			} catch (ParseException e) {
				throw new IOException("Invalid claims JSON object: " + e.getMessage(), e);
			}
		}
		
		// The constructor takes the claims before the data, the reverse of their order in the
		// stream.
		var session = new SubjectSession(auth, created, maxLifetime, authLifetime, maxIdleTime, claims, data);
		
		// The constructor does not take the last access time, so it is set after the session is
		// built.
		session.setLastAccessTime(lastAccess);
		
		return session;
	}
}
