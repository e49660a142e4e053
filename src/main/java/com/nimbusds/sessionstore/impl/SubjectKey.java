package com.nimbusds.sessionstore.impl;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.tenants.manager.TID;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONAware;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Subject key, consisting of the subject name and the session number.
 * Used with the {@link SubjectMap reverse subject lookup cache}. The
 * subject key is serialised as a {@code [subject, session_num, tenant_id]}
 * JSON array, where {@code tenant_id} is optional.
 *
 * <p>Example:
 *
 * <pre>
 * ["alice", 1, "abc124"]
 * </pre>
 */
@Immutable
public final class SubjectKey implements JSONAware {
	

	/**
	 * The subject name.
	 */
	private final Subject subject;


	/**
	 * The session number.
	 */
	private final int sessionNumber;


	/**
	 * The tenant ID, {@code null} if not specified.
	 */
	private final @Nullable TID tenantID;


	/**
	 * Creates a new subject key.
	 *
	 * @param subject       The subject. Must not be {@code null}.
	 * @param sessionNumber The session number, must be equal or greater
	 *                      than 1.
	 * @param tenantID      The tenant ID, {@code null} if not
	 *                      specified.
	 */
	public SubjectKey(final Subject subject, final int sessionNumber, final @Nullable TID tenantID) {

		if (subject == null) {
			throw new IllegalArgumentException("The subject must not be null");
		}

		this.subject = subject;

		// Session numbers start at 1; zero and negatives are rejected.
		if (sessionNumber < 1) {
			throw new IllegalArgumentException("The session number must be equal or greater than 1");
		}

		this.sessionNumber = sessionNumber;

		this.tenantID = tenantID;
	}


	/**
	 * Returns the session number.
	 *
	 * @return The session number.
	 */
	public int getSessionNumber() {

		return sessionNumber;
	}


	/**
	 * Returns the subject.
	 *
	 * @return The subject.
	 */
	public Subject getSubject() {

		return subject;
	}


	/**
	 * Returns the tenant ID.
	 *
	 * @return The tenant ID, {@code null} if not specified.
	 */
	public @Nullable TID getTenantID() {

		return tenantID;
	}


	@Override
	public String toJSONString() {

		if (tenantID != null) {

			// The tenant appears as a third element only when set; untenanted keys serialise as
			// two elements. hashCode and equals both derive from this string, so keys are equal
			// exactly when their serialisations match.
			return "[" + subject.toJSONString() + "," + sessionNumber + "," + tenantID.toJSONString() + "]";

		} else {

			return "[" + subject.toJSONString() + "," + sessionNumber + "]";
		}
	}


	@Override
	public String toString() {

		return toJSONString();
	}


	@Override
	public int hashCode() {

		// Consistent with equals, since both use the JSON form.
		return toJSONString().hashCode();
	}


	@Override
	public boolean equals(final Object object) {

		// For another SubjectKey, toString() is its JSON form.
		return object instanceof SubjectKey && toString().equals(object.toString());
	}


	/**
	 * Parses a subject key.
	 *
	 * @param s The serialised subject key as a JSON array. Must not be
	 *          {@code null}.
	 *
	 * @return The subject key.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static SubjectKey parse(final String s)
		throws ParseException {
		
		try {
			JSONArray jsonArray = JSONArrayUtils.parse(s);
			
			// Element 0 must be a string and element 1 a Long as produced by the JSON parser.
			// intValue() truncates numbers outside int range, e.g. 4294967297 becomes 1.
			Subject subject = new Subject((String) jsonArray.get(0));
			
			int num = ((Long) jsonArray.get(1)).intValue();

			TID tenantID = null;

			// Elements beyond the third are ignored.
			if (jsonArray.size() >= 3) {
				tenantID = new TID((String) jsonArray.get(2));
			}

			return new SubjectKey(subject, num, tenantID);
			
		} catch (Exception e) {

			// Any failure is reported as a ParseException: wrong types, too few elements, or a
			// session number below 1 rejected by the constructor.
			throw new ParseException("Invalid subject key: " + e.getMessage(), e);
		}
	}
}
