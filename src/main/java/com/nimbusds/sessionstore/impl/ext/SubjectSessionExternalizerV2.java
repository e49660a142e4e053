package com.nimbusds.sessionstore.impl.ext;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minidev.json.JSONObject;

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
@Deprecated
public class SubjectSessionExternalizerV2 extends SubjectSessionExternalizerV1 {


	@Override
	public Set<Class<? extends SubjectSession>> getTypeClasses() {

		var types = new HashSet<Class<? extends SubjectSession>>();
		types.add(SubjectSession.class);
		return types;
	}


	/**
	 * Differs from the V1 identifier, so both can be registered for the same type.
	 */
	@Override
	public Integer getId() {
		return 10110;
	}


	/**
	 * Writes the session in the older unversioned format, with the claims
	 * before the data.
	 */
	@SuppressWarnings("SameParameterValue")
	protected void writeObjectForSelfRead(final ObjectOutput output,
					      final SubjectSession subjectSession)
		throws IOException {

		var auth = subjectSession.getSubjectAuthentication();

		// Serialise auth
		output.writeUTF(auth.getSubject().getValue());
		output.writeLong(auth.getTime().getTime());
		if (auth.getACR() != null) {
			output.writeBoolean(true);
			output.writeUTF(auth.getACR().getValue());
		} else {
			output.writeBoolean(false);
		}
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

		if (subjectSession.getClaims() != null) {
			output.writeBoolean(true);
			output.writeUTF(subjectSession.getClaims().toJSONString());
		} else {
			output.writeBoolean(false);
		}

		if (subjectSession.getData() != null) {
			output.writeBoolean(true);
			output.writeUTF(subjectSession.getData().toJSONString());
		} else {
			output.writeBoolean(false);
		}
	}


	/**
	 * Tries the unversioned layout first, then the versioned V1 layout on any failure. This only
	 * works because the whole input is buffered, so it can be read twice.
	 */
	@Override
	public SubjectSession readObject(final ObjectInput input)
		throws IOException, ClassNotFoundException {

		// Copy the input behind an object stream header with a long block data marker
		var os = new ByteArrayOutputStream(256);
		// The raw externalizer bytes cannot be read as an ObjectInputStream directly. Prefixing
		// this header lets the copy be parsed with the primitive read methods. The block length
		// is set below, once the input is read.
		var streamHeader = new byte[]{ (byte) 0xac, (byte) 0xed, (byte) 0x00, (byte) 0x05, (byte) 0x7a, 0, 0, 0, 0};
		os.write(streamHeader);
		var buf = new byte[256];
		int numRead;
		// Reads until the input is exhausted, so this externalizer consumes the rest of the input
		// and needs the record to be the last thing in it.
		while ((numRead = input.read(buf)) > 0) {
			os.write(buf, 0, numRead);
		}
		// The original input is closed here. Both read attempts then use only the buffered bytes.
		input.close();
		os.flush();
		var bytes = os.toByteArray();
		ByteBuffer.wrap(bytes).putInt(5, bytes.length - streamHeader.length);
		var inputCopy = new ObjectInputStream(new ByteArrayInputStream(bytes));

		try {
			// Deserialise auth
			var subject = new Subject(inputCopy.readUTF());
			var authTime = new Date(inputCopy.readLong());
			ACR acr = null;
			var acrFollows = inputCopy.readBoolean();
			if (acrFollows) {
				acr = new ACR(inputCopy.readUTF());
			}
			List<AMR> amrList = null;
			var amrListFollows = inputCopy.readBoolean();
			if (amrListFollows) {
				int listSize = inputCopy.readInt();
				amrList = new ArrayList<>(listSize);
				for (int i = 0; i < listSize; i++) {
					amrList.add(new AMR(inputCopy.readUTF()));
				}
			}
			var auth = new SubjectAuthentication(subject, authTime, acr, amrList);

			var created = new Date(inputCopy.readLong());
			var lastAccess = new Date(inputCopy.readLong());
			var maxLifetime = inputCopy.readLong();
			var authLifetime = inputCopy.readLong();
			var maxIdleTime = inputCopy.readLong();

			JSONObject claims = null;
			var jsonClaimsFollow = inputCopy.readBoolean();
			if (jsonClaimsFollow) {
				try {
					claims = JSONObjectUtils.parse(inputCopy.readUTF());
				} catch (ParseException e) {
					throw new IOException("Invalid claims JSON object: " + e.getMessage(), e);
				}
			}

			JSONObject data = null;
			var jsonDataFollows = inputCopy.readBoolean();
			if (jsonDataFollows) {
				try {
					data = JSONObjectUtils.parse(inputCopy.readUTF());
				} catch (ParseException e) {
					throw new IOException("Invalid data JSON object: " + e.getMessage(), e);
				}
			}

			// Claims and data pass to the constructor in the same order as V1, although they are
			// read here in the opposite order.
			var session = new SubjectSession(auth, created, maxLifetime, authLifetime, maxIdleTime, claims, data);

			session.setLastAccessTime(lastAccess);

			return session;
		} catch (Exception e) {
			// Fall back to the versioned format
			return super.readObject(new ObjectInputStream(new ByteArrayInputStream(bytes)));
		}
	}
}
