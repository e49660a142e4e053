package com.nimbusds.sessionstore;

import com.nimbusds.oauth2.sdk.id.Subject;

import net.jcip.annotations.Immutable;

/**
 * Key in the session store subject <-> sessions map. Consists of an OpenID
 * Connect subject, under which the subject sessions are grouped, followed by a
 * colon (':') character and a number indicating the subject session
 * "slot" (e.g. user:1, user:2).
 *
 * <p>Example keys:
 *
 * <ul>
 *     <li>alice:1
 *     <li>alice:2
 *     <li>bob:1
 *     <li>bob:2
 * </ul>
 */
@Immutable
final class SubjectKey {


	/**
	 * The session number.
	 */
	private final int sessionNumber;


	/**
	 * The OpenID Connect subject value.
	 */
	private final Subject subject;


	/**
	 * The key value in a cached form for efficient {@link #toString}
	 * and {@link #hashCode} methods.
	 */
	private final String keyValue;


	/**
	 * Creates a new subject with session slot number key.
	 *
	 * @param subject       The subject value. Must not be {@code null}.
	 * @param sessionNumber The session number. Must be equal or greater to
	 *                      {@code 1}.
	 */
	public SubjectKey(final Subject subject, final int sessionNumber) {

		if (subject == null) {
			throw new IllegalArgumentException("The UID must not be null");
		}

		this.subject = subject;

		if (sessionNumber < 1) {
			throw new IllegalArgumentException("The session number must be equal or greater than 1");
		}

		this.sessionNumber = sessionNumber;

		// The key is the subject value, a colon, and the slot number, e.g. subject alice in slot 2
		// gives "alice:2". Equality and the hash code depend on this string alone.
		keyValue = subject.getValue() + ":" + sessionNumber;
	}


	/**
	 * Gets the session number.
	 *
	 * @return The session number.
	 */
	public int getSessionNumber() {

		return sessionNumber;
	}


	/**
	 * Gets the OpenID Connect subject value.
	 *
	 * @return The OpenID Connect subject value.
	 */
	public Subject getSubject() {

		return subject;
	}


	@Override
	public String toString() {

		return keyValue;
	}


	@Override
	public int hashCode() {

		return keyValue.hashCode();
	}


	@Override
	public boolean equals(final Object object) {

		// Equality compares only the composed string, which is consistent with hashCode.
		return object instanceof SubjectKey && toString().equals(object.toString());
	}


	public static SubjectKey parse(final String s) {

		// Lenient parsing
		if (s == null || s.isEmpty())
			return null;

		// Try splitting by last colon
		int sepPos = s.lastIndexOf(':');

		// A colon at position 0 would leave an empty subject, so such keys are rejected.
		if (sepPos < 1)
			return null;

		try {
			Subject subject = new Subject(s.substring(0, sepPos));
			int num = Integer.parseInt(s.substring(sepPos + 1));

			return new SubjectKey(subject, num);

		} catch (Exception e) {

			// Parse fail
			return null;
		}
	}
}
