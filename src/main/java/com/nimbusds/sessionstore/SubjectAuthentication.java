package com.nimbusds.sessionstore;

import com.nimbusds.common.json.JSON;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.AMR;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * A subject authentication.
 */
@Immutable
public final class SubjectAuthentication {


	/**
	 * The ID of the authenticated subject.
	 */
	private final Subject subject;


	/**
	 * The time of the authentication.
	 */
	private final Instant authTime;


	/**
	 * The Authentication Context Class Reference (ACR).
	 */
	private final ACR acr;


	/**
	 * The Authentication Methods References (AMRs).
	 */
	private final List<AMR> amrList;


	/**
	 * Creates a new subject authentication.
	 *
	 * @param subject The ID of the authenticated subject. Must not be
	 *                {@code null}.
	 */
	public SubjectAuthentication(final Subject subject) {

		// With no authentication time given, it falls back to the current time.
		this(subject, null);
	}


	/**
	 * Creates a new subject authentication.
	 *
	 * @param subject  The ID of the authenticated subject. Must not be
	 *                 {@code null}.
	 * @param authTime The time of the authentication; {@code null} if
	 *                 not specified (will be set to the current time).
	 */
	public SubjectAuthentication(final Subject subject, final Instant authTime) {
		
		this(subject, authTime, null, null);
	}


	/**
	 * Creates a new subject authentication.
	 *
	 * @param subject  The ID of the authenticated subject. Must not be
	 *                 {@code null}.
	 * @param authTime The time of the authentication, the current time
	 *                 will be recorded if {@code null}.
	 * @param acr      The Authentication Context Class Reference (ACR).
	 * @param amrList  The Authentication Methods References (AMRs).
	 */
	public SubjectAuthentication(final Subject subject,
				     final Instant authTime,
				     final ACR acr,
				     final List<AMR> amrList) {

		// The only mandatory field; ACR and AMRs may stay null.
		if (subject == null) {
			throw new IllegalArgumentException("The subject must not be null");
		}

		this.subject = subject;

		// A null time is replaced by the construction time, so getTime() never returns null.
		// parse() relies on this when "auth_time" is absent.
		if (authTime == null) {
			this.authTime = Instant.now();
		} else {
			this.authTime = authTime;
		}

		this.acr = acr;
		// Stored as passed. A null list and an empty list stay distinct: null omits "amr" from the
		// JSON, while an empty list writes [] and compares unequal to null.
		this.amrList = amrList;
	}


	/**
	 * Returns the ID of the authenticated subject.
	 *
	 * @return The ID of the authenticated subject.
	 */
	public Subject getSubject() {

		return subject;
	}


	/**
	 * Returns the time of the authentication.
	 *
	 * @return The time of the authentication.
	 */
	public Instant getTime() {

		return authTime;
	}


	/**
	 * Returns the Authentication Context Class Reference (ACR).
	 *
	 * @return The Authentication Context Class Reference (ACR),
	 *         {@code null} if not specified.
	 */
	public ACR getACR() {

		return acr;
	}


	/**
	 * Returns the Authentication Methods References (AMRs).
	 *
	 * @return The AMR values, {@code null} if none.
	 */
	public List<AMR> getAMRList() {

		return amrList;
	}


	/**
	 * Checks if this subject authentication has expired.
	 *
	 * @param maxAuthAge The maximum authentication age, in seconds,
	 *                   zero if authentication has expired,
	 *                   negative to always allow.
	 *
	 * @return {@code true} if the authentication has expired,
	 *         {@code false} if not.
	 */
	public boolean hasExpired(final long maxAuthAge) {

		// The order of these checks matters. A negative age disables expiry and zero always
		// expires, both before any time arithmetic.
		if (maxAuthAge < 0) {
			return false;
		}

		if (maxAuthAge == 0) {
			return true;
		}

		// Works at whole-second precision, because the fraction of authTime is dropped. Example:
		// auth at 1000.7s with maxAuthAge 60 gives expiry at 1060s.
		Instant authExpirationDate = Instant.ofEpochSecond(authTime.getEpochSecond() + maxAuthAge);

		// The check is strict: at exactly the expiry instant the authentication is not yet
		// expired.
		return Instant.now().isAfter(authExpirationDate);
	}


	@Override
	public boolean equals(final Object object) {

		if (! (object instanceof SubjectAuthentication))
			return false;

		SubjectAuthentication other = (SubjectAuthentication)object;

		if (! subject.equals(other.getSubject()))
			return false;

		if (! authTime.equals(other.getTime()))
			return false;

		// A null ACR equals only another null ACR.
		if (acr == null && other.getACR() != null)
			return false;

		if (acr != null && ! acr.equals(other.getACR()))
			return false;

		if (amrList == null && other.getAMRList() != null)
			return false;

		// If this list is null, the previous check has already ensured the other list is null too.
		return amrList == null || amrList.equals(other.getAMRList());
	}


	@Override
	public int hashCode() {

		return Objects.hash(getSubject(), authTime, acr, amrList);
	}


	/**
	 * Returns a JSON object representation of this subject
	 * authentication.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();
		o.put("sub", subject.getValue());
		// Written in whole seconds, so a parse round trip drops sub-second precision. The result
		// can then be unequal to the original, because equals compares the full Instant.
		o.put("auth_time", authTime.getEpochSecond());
		if (acr != null) {
			o.put("acr", acr.getValue());
		}

		if (amrList != null) {
			JSONArray amrArray = new JSONArray();
			for (AMR amr: amrList) {
				amrArray.add(amr.getValue());
			}
			o.put("amr", amrArray);
		}

		return o;
	}


	@Override
	public String toString() {

		return JSON.toJSON(toJSONObject());
	}


	/**
	 * Parses a subject authentication from the specified JSON object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The subject authentication.
	 *
	 * @throws ParseException On a missing or illegal value.
	 */
	public static SubjectAuthentication parse(final JSONObject jsonObject)
		throws ParseException {

		// A missing or non-string "sub" raises ParseException.
		Subject subject = new Subject(JSONObjectUtils.getString(jsonObject, "sub"));

		Instant authDate = null;

		if (JSONObjectUtils.containsKey(jsonObject, "auth_time")) {
			// A missing "auth_time" leaves null, which the constructor turns into the parse time.
			authDate = Instant.ofEpochSecond(JSONObjectUtils.getLong(jsonObject, "auth_time"));
		}

		ACR acr = null;

		if (JSONObjectUtils.containsKey(jsonObject, "acr")) {
			acr = new ACR(JSONObjectUtils.getString(jsonObject, "acr"));
		}

		List<AMR> amrList = null;

		if (JSONObjectUtils.containsKey(jsonObject, "amr")) {
			amrList = new ArrayList<>();

			// Every array element must be a string; the order of the AMRs is kept.
			for (String amrValue: JSONObjectUtils.getStringArray(jsonObject, "amr")) {
				amrList.add(new AMR(amrValue));
			}
		}

		return new SubjectAuthentication(subject, authDate, acr, amrList);
	}


	/**
	 * Parses a subject authentication from the specified JSON object
	 * string.
	 *
	 * @param jsonObjectString The JSON object string. Must not be
	 *                         {@code null}.
	 *
	 * @return The subject authentication.
	 *
	 * @throws ParseException On a missing or illegal value.
	 */
	public static SubjectAuthentication parse(final String jsonObjectString)
		throws ParseException {

		return parse(JSONObjectUtils.parse(jsonObjectString));
	}
}
