package com.nimbusds.sessionstore;

import com.nimbusds.common.json.JSON;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;
import net.minidev.json.JSONAware;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authenticated subject session. Represents a logged in subject and holds the
 * associated attributes: authentication, claims, relying parties, subject
 * session data as well as access policy (bound context). The authentication
 * subfield is immutable. Instances of this class are mutable and <em>not</em>
 * thread-safe.
 */
@NotThreadSafe
public final class SubjectSession implements JSONAware {
	
	
	/**
	 * Default maximum subject session lifetime (zero means indefinite).
	 */
	public static final long DEFAULT_MAX_LIFETIME = 0L;
	
	
	/**
	 * Default maximum subject authentication lifetime (zero means
	 * indefinite).
	 */
	public static final long DEFAULT_AUTH_LIFETIME = 0L;
	
	
	/**
	 * Default maximum idle subject session time (zero means indefinite).
	 */
	public static final long DEFAULT_MAX_IDLE_TIME = 0L;
	
	
	/**
	 * The subject authentication.
	 */
	private SubjectAuthentication subjectAuth;
	
	
	/**
	 * The context in which the subject session is valid, that is, the scope
	 * of API calls permitted when using the session to authorise them. Must
	 * be one of {@link SessionContext#SUPPORTED}.
	 */
	private final SessionContext ctx;
	
	
	/**
	 * The SHA-256 RSA or EC JWK thumbprint for proof-of-key access
	 * policies, {@code null} if not specified.
	 */
	private final @Nullable Base64URL jkt;
	
	
	/**
	 * The SHA-256 User-Agent fingerprint for proof-of-agent access
	 * policies, {@code null} if not specified.
	 */
	private final @Nullable Base64URL fpt;
	
	
	/**
	 * The subject session creation time.
	 */
	private final Instant creationTime;
	
	
	/**
	 * The maximum subject session lifetime, in minutes, zero for default,
	 * negative for indefinite.
	 */
	private long maxLifetime;
	
	
	/**
	 * The maximum subject authentication lifetime, in minutes, zero for
	 * default, negative for indefinite.
	 */
	private long authLifetime;
	
	
	/**
	 * The maximum idle subject session time in minutes, zero for default,
	 * negative for indefinite.
	 */
	private long maxIdleTime;
	
	
	/**
	 * The subject claims, {@code null} if none.
	 */
	private @Nullable JSONObject claims;
	
	
	/**
	 * The relying parties authorised to use the subject session.
	 */
	private final Set<ClientID> relyingParties;
	
	
	/**
	 * The OPs subject session data (transient, JSON object), {@code null}
	 * if none.
	 */
	private @Nullable JSONObject data;
	
	
	/**
	 * Flag set to {@code true} if the session has been retrieved from an old
	 * version of the session store. For migration purposes only.
	 */
	private boolean legacy = false;
	
	
	/**
	 * SubjectSession builder.
	 */
	public static class Builder {
		
		
		/**
		 * The subject authentication.
		 */
		private final SubjectAuthentication subjectAuth;
		
		
		/**
		 * The context in which the subject session is valid, that is,
		 * the scope of API calls permitted when using the session to
		 * authorise them. Default is {@link SessionContext#DEFAULT}.
		 */
		private SessionContext ctx = SessionContext.DEFAULT;
		
		
		/**
		 * RSA or EC JWK SHA-256 thumbprint for proof-of-key access.
		 */
		private Base64URL jkt;


		/**
		 * User-Agent fingerprint for proof-of-agent access.
		 */
		private Base64URL fpt;
		
		
		/**
		 * The subject session creation time, {@code null} if none.
		 */
		private Instant creationTime;
		
		
		/**
		 * Maximum subject session lifetime in minutes, default is
		 * indefinite (zero).
		 */
		private long maxLifetime = DEFAULT_MAX_LIFETIME;
		
		
		/**
		 * Maximum subject authentication lifetime in minutes, default
		 * is indefinite (zero).
		 */
		private long authLifetime = DEFAULT_AUTH_LIFETIME;
		
		
		/**
		 * Maximum idle subject session time in minutes, default is
		 * indefinite (zero).
		 */
		private long maxIdleTime = DEFAULT_MAX_IDLE_TIME;
		
		
		/**
		 * The subject claims, {@code null} if none.
		 */
		private @Nullable JSONObject claims;
		
		
		/**
		 * The relying parties authorised to use the subject session.
		 */
		private Set<ClientID> relyingParties;
		
		
		/**
		 * The OPs subject session data (transient, JSON object),
		 * {@code null} if none.
		 */
		private @Nullable JSONObject data;
		
		
		/**
		 * Creates a new builder for the specified subject session
		 * identity.
		 *
		 * @param subject The subject. Must not be {@code null}.
		 */
		public Builder(final Subject subject) {
			// Creates a fresh subject authentication from the subject alone, as opposed to the
			// other constructor, which reuses one that already exists.
			this.subjectAuth = new SubjectAuthentication(subject);
		}


		/**
		 * Creates a new builder for the specified subject
		 * authentication.
		 *
		 * @param subjectAuth The subject session identity. Must not be
		 *                    {@code null}.
		 */
		public Builder(final SubjectAuthentication subjectAuth) {
			this.subjectAuth = Objects.requireNonNull(subjectAuth);
		}


		/**
		 * Sets the context in which the subject session is valid, that
		 * is, the scope of API calls permitted when using the session
		 * to authorise them.
		 *
		 * @param ctx The session context. Must not be {@code null}.
		 *
		 * @return This builder.
		 */
		public Builder context(final SessionContext ctx) {
			this.ctx = Objects.requireNonNull(ctx);
			return this;
		}
		
		
		/**
		 * Sets the specified SHA-256 RSA or EC JWK thumbprint for
		 * proof-of-key access.
		 *
		 * @param jkt The SHA-256 RSA or EC JWK thumbprint,
		 *            {@code null} if not specified.
		 *
		 * @return This builder.
		 */
		public Builder jwkThumbprint(final @Nullable Base64URL jkt) {

			this.jkt = jkt;
			return this;
		}


		/**
		 * Sets the specified User-Agent fingerprint for
		 * proof-of-agent access.
		 *
		 * @param fpt The User-Agent fingerprint, {@code null} if not
		 *            specified.
		 *
		 * @return This builder.
		 */
		public Builder uaFingerprint(final @Nullable Base64URL fpt) {

			this.fpt = fpt;
			return this;
		}
		
		
		/**
		 * Sets the specified subject session creation time.
		 *
		 * @param creationTime The subject session creation time,
		 *                     {@code null} for none (if the object
		 *                     was not parsed).
		 *
		 * @return This builder.
		 */
		public Builder creationTime(final @Nullable Instant creationTime) {
			
			this.creationTime = creationTime;
			return this;
		}
		
		
		/**
		 * Sets the specified maximum subject session lifetime in
		 * minutes. The default value is
		 * {@link #DEFAULT_MAX_LIFETIME indefinite}.
		 *
		 * @param maxLifetime The maximum subject session lifetime in
		 *                    minutes, zero for default, negative for
		 *                    indefinite.
		 *
		 * @return This builder.
		 */
		public Builder maxLifetime(final long maxLifetime) {
			
			this.maxLifetime = maxLifetime;
			return this;
		}
		
		
		/**
		 * Sets the specified maximum subject authentication lifetime
		 * in minutes. The default value is
		 * {@link #DEFAULT_AUTH_LIFETIME indefinite}.
		 *
		 * @param authLifetime The maximum subject authentication
		 *                     lifetime in minutes, zero for default,
		 *                     negative for indefinite.
		 *
		 * @return This builder.
		 */
		public Builder authLifetime(final long authLifetime) {
			
			this.authLifetime = authLifetime;
			return this;
		}
		
		
		/**
		 * Sets the specified maximum idle subject session time in
		 * minutes. The default value is
		 * {@link #DEFAULT_MAX_IDLE_TIME indefinite}.
		 *
		 * @param maxIdleTime The maximum idle subject session time in
		 *                    minutes, zero for default, negative for
		 *                    indefinite.
		 *
		 * @return This builder.
		 */
		public Builder maxIdleTime(final long maxIdleTime) {
			
			this.maxIdleTime = maxIdleTime;
			return this;
		}


		/**
		 * Adds the specified relying party to the existing ones (if
		 * any).
		 *
		 * @param rp The client ID of the authorised relying party.
		 *           Must not be {@code null}.
		 *
		 * @return This builder.
		 */
		public Builder addRelyingParty(final ClientID rp) {
			
			// The set is created lazily, so a builder that never receives a relying party keeps it
			// null. build() copes with that through the isNotEmpty check.
			if (relyingParties == null) {
				relyingParties = new HashSet<>();
			}
			
			relyingParties.add(Objects.requireNonNull(rp));
			return this;
		}
		
		
		/**
		 * Sets the subject claims.
		 *
		 * @param claims The subject claims, {@code null} if none.
		 *
		 * @return This builder.
		 */
		public Builder claims(final @Nullable JSONObject claims) {
			
			this.claims = claims;
			return this;
		}
		
		
		/**
		 * Sets the OPs subject session data (transient).
		 *
		 * @param data The OPs subject session data (transient),
		 *             {@code  null} if none.
		 *
		 * @return This builder.
		 */
		public Builder data(final @Nullable JSONObject data) {
			
			this.data = data;
			return this;
		}
		
		
		/**
		 * Builds a new SubjectSession with the specified parameters.
		 *
		 * @return The SubjectSession.
		 */
		public SubjectSession build() {

			SubjectSession session;
			// Validation failures from the constructor, such as an unsupported context or a
			// thumbprint of the wrong length, are rethrown as IllegalStateException. The builder's
			// state is what is invalid, not a single argument.
			try {
				session = new SubjectSession(
					subjectAuth,
					creationTime,
					ctx,
					jkt,
					fpt,
					maxLifetime,
					authLifetime,
					maxIdleTime,
					claims,
					data);
				
			} catch (IllegalArgumentException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
			// Relying parties are added after construction because no constructor takes them. The
			// session starts with its own empty ordered set, and duplicates collapse into it.
			if (CollectionUtils.isNotEmpty(relyingParties)) {
				session.getRelyingParties().addAll(relyingParties);
			}
			return session;
		}
	}
	
	
	/**
	 * Creates a new authenticated subject session. Use this constructor
	 * when creating a new subject session for a new subject
	 * authentication. Conservatively defines the maximum subject session
	 * lifetime, the subject authentication lifetime and the maximum idle
	 * time only at runtime.
	 *
	 * @param subject             The subject. Must not be {@code null}.
	 */
	public SubjectSession(final Subject subject) {
		this(new SubjectAuthentication(subject));
	}
	
	
	/**
	 * Creates a new authenticated subject session. Does not define the
	 * maximum session lifetime, the subject authentication lifetime and
	 * the maximum idle time. Use this constructor when creating a new
	 * authentication session for an existing subject authentication.
	 *
	 * @param subjectAuth The subject authentication. Must not be
	 *                    {@code null}.
	 */
	public SubjectSession(final SubjectAuthentication subjectAuth) {
		// Zero for all three lifetimes means "default", so toJSONObject() leaves these fields out.
		this(subjectAuth, null, DEFAULT_MAX_LIFETIME, DEFAULT_AUTH_LIFETIME, DEFAULT_MAX_IDLE_TIME, null, null);
	}
	
	
	/**
	 * Creates a new authenticated subject session.
	 *
	 * @param subjectAuth  The subject authentication. Must not be
	 *                     {@code null}.
	 * @param creationTime The subject session creation time,
	 *                     {@code null} to set to current to time.
	 * @param maxLifetime  The maximum subject session lifetime in
	 *                     minutes, zero for default, negative for
	 *                     indefinite. For untrusted OPs use
	 *                     {@link #DEFAULT_MAX_LIFETIME}.
	 * @param authLifetime The maximum subject authentication lifetime in
	 *                     minutes, zero for default, negative for
	 *                     indefinite. For untrusted OPs use
	 *                     {@link #DEFAULT_AUTH_LIFETIME}.
	 * @param maxIdleTime  The maximum idle subject session time in
	 *                     minutes, zero for default, negative for
	 *                     indefinite. For untrusted OPs use
	 *                     {@link #DEFAULT_MAX_IDLE_TIME}.
	 * @param claims       The subject claims, {@code null} if none.
	 * @param data         The OPs subject session data (transient),
	 *                     {@code null} if none.
	 */
	public SubjectSession(final SubjectAuthentication subjectAuth,
			      final @Nullable Instant creationTime,
			      final long maxLifetime,
			      final long authLifetime,
			      final long maxIdleTime,
			      final @Nullable JSONObject claims,
			      final @Nullable JSONObject data) {

		this(subjectAuth, creationTime, SessionContext.DEFAULT,
			maxLifetime, authLifetime, maxIdleTime, claims, data);
	}


	/**
	 * Creates a new authenticated subject session.
	 *
	 * @param subjectAuth  The subject authentication. Must not be
	 *                     {@code null}.
	 * @param creationTime The subject session creation time,
	 *                     {@code null} to set to current to time.
	 * @param ctx          The subject session context. Must be one of
	 *                     {@link SessionContext#SUPPORTED}. Must not be
	 *                     {@code null}.
	 * @param maxLifetime  The maximum subject session lifetime in
	 *                     minutes, zero for default, negative for
	 *                     indefinite. For untrusted OPs use
	 *                     {@link #DEFAULT_MAX_LIFETIME}.
	 * @param authLifetime The maximum subject authentication lifetime in
	 *                     minutes, zero for default, negative for
	 *                     indefinite. For untrusted OPs use
	 *                     {@link #DEFAULT_AUTH_LIFETIME}.
	 * @param maxIdleTime  The maximum idle subject session time in
	 *                     minutes, zero for default, negative for
	 *                     indefinite. For untrusted OPs use
	 *                     {@link #DEFAULT_MAX_IDLE_TIME}.
	 * @param claims       The subject claims, {@code null} if none.
	 * @param data         The OPs subject session data (transient),
	 *                     {@code null} if none.
	 */
	public SubjectSession(final SubjectAuthentication subjectAuth,
			      final @Nullable Instant creationTime,
			      final SessionContext ctx,
			      final long maxLifetime,
			      final long authLifetime,
			      final long maxIdleTime,
			      final @Nullable JSONObject claims,
			      final @Nullable JSONObject data) {

		this(subjectAuth, creationTime, ctx, null, null,
			maxLifetime, authLifetime, maxIdleTime, claims, data);
	}


	/**
	 * Creates a new authenticated subject session.
	 *
	 * @param subjectAuth  The subject authentication. Must not be
	 *                     {@code null}.
	 * @param creationTime The subject session creation time,
	 *                     {@code null} to set to current to time.
	 * @param ctx          The subject session context. Must be one of
	 *                     {@link SessionContext#SUPPORTED}. Must not be
	 *                     {@code null}.
	 * @param jkt          The SHA-256 RSA or EC JWK thumbprint for
	 *                     proof-of-key access policies, {@code null} if
	 *                     not specified.
	 * @param fpt          The SHA-256 User-Agent fingerprint for
	 *                     proof-of-agent access policies, {@code null}
	 *                     if not specified.
	 * @param maxLifetime  The maximum subject session lifetime in
	 *                     minutes, zero for default, negative for
	 *                     indefinite. For untrusted OPs use
	 *                     {@link #DEFAULT_MAX_LIFETIME}.
	 * @param authLifetime The maximum subject authentication lifetime in
	 *                     minutes, zero for default, negative for
	 *                     indefinite. For untrusted OPs use
	 *                     {@link #DEFAULT_AUTH_LIFETIME}.
	 * @param maxIdleTime  The maximum idle subject session time in
	 *                     minutes, zero for default, negative for
	 *                     indefinite. For untrusted OPs use
	 *                     {@link #DEFAULT_MAX_IDLE_TIME}.
	 * @param claims       The subject claims, {@code null} if none.
	 * @param data         The OPs subject session data (transient),
	 *                     {@code null} if none.
	 */
	public SubjectSession(final SubjectAuthentication subjectAuth,
			      final @Nullable Instant creationTime,
			      final SessionContext ctx,
			      final @Nullable Base64URL jkt,
			      final @Nullable Base64URL fpt,
			      final long maxLifetime,
			      final long authLifetime,
			      final long maxIdleTime,
			      final @Nullable JSONObject claims,
			      final @Nullable JSONObject data) {

		this.subjectAuth = Objects.requireNonNull(subjectAuth);

		// A null creation time means the session was just created and not parsed. The current
		// instant is used in that case, so creationTime is never null afterwards.
		this.creationTime = creationTime != null ? creationTime : Instant.now();

		// The null check runs before the membership test, so a null context throws
		// NullPointerException rather than IllegalArgumentException.
		if (! SessionContext.SUPPORTED.contains(Objects.requireNonNull(ctx))) {
			throw new IllegalArgumentException("Unsupported session context");
		}
		this.ctx = ctx;

		// An unpadded base64url encoding of a 32-byte SHA-256 digest is always 43 characters,
		// since ceil(32 * 4 / 3) = 43. Any other length means the value is not a SHA-256 hash.
		if (jkt != null && jkt.toString().length() != 43) {
			// Accept only SHA-256 thumbprints
			throw new IllegalArgumentException("Illegal SHA-256 JWK thumbprint length");
		}
		this.jkt = jkt;

		if (fpt != null && fpt.toString().length() != 43) {
			// Accept only SHA-256 fingerprints
			throw new IllegalArgumentException("Illegal SHA-256 UA fingerprint length");
		}
		this.fpt = fpt;

		this.maxLifetime = maxLifetime;

		this.authLifetime = authLifetime;

		this.maxIdleTime = maxIdleTime;

		this.claims = claims;

		// A LinkedHashSet keeps insertion order, so the "rps" array is serialised in the same
		// order the relying parties were added.
		this.relyingParties = new LinkedHashSet<>();

		this.data = data;
	}
	
	
	/**
	 * Creates a new authenticated subject session from the specified one.
	 * Performs a shallow copy.
	 *
	 * @param orig Original subject session to copy. Must not be
	 *             {@code null}.
	 */
	public SubjectSession(final SubjectSession orig) {
		
		// This is a shallow copy. The relying-party set, the claims and the data objects are
		// shared with orig, so changing one instance's relying parties changes the other's as
		// well.
		this.subjectAuth = orig.getSubjectAuthentication();
		this.creationTime = orig.getCreationTime();
		this.ctx = orig.ctx;
		this.jkt = orig.jkt;
		this.fpt = orig.fpt;
		this.maxLifetime = orig.getMaxLifetime();
		this.authLifetime = orig.getAuthLifetime();
		this.maxIdleTime = orig.getMaxIdleTime();
		this.claims = orig.getClaims();
		this.relyingParties = orig.getRelyingParties();
		this.data = orig.getData();
		this.legacy = orig.isLegacy();
	}
	
	
	/**
	 * Returns the subject.
	 *
	 * @return The subject.
	 */
	public Subject getSubject() {
		
		return subjectAuth.getSubject();
	}
	
	
	/**
	 * Returns the subject authentication.
	 *
	 * @return The subject authentication.
	 */
	public SubjectAuthentication getSubjectAuthentication() {
		
		return subjectAuth;
	}
	
	
	/**
	 * Updates the subject authentication of this object. Use this method
	 * after successful re-authentication of the subject for a new
	 * authentication method. <em>Note:</em> The new subject authentication
	 * must have the same subject as this one.
	 *
	 * @param subjectAuth The new subject authentication, must have same
	 *                    subject. Must not be {@code null}.
	 */
	public void updateSubjectAuthentication(final SubjectAuthentication subjectAuth) {
		
		// The check compares subjects only. The authentication time and method may differ, which
		// lets a re-authentication refresh authLifetimeHasExpired().
		if (! this.subjectAuth.getSubject().equals(subjectAuth.getSubject())) {
			throw new IllegalArgumentException("The subject of the new authentication must be identical");
		}
		
		this.subjectAuth = subjectAuth;
	}

	
	/**
	 * Returns the context in which the subject session is valid, that is,
	 * the scope of API calls permitted when using the session to authorise
	 * them. Default is {@link SessionContext#DEFAULT}.
	 *
	 * @return The subject session context.
	 */
	public SessionContext getContext() {

		return ctx;
	}


	/**
	 * Returns the available SHA-256 RSA or EC JWK thumbprint for
	 * proof-of-key access.
	 *
	 * @return The SHA-256 thumbprint, {@code null} if not specified.
	 */
	public @Nullable Base64URL getJWKThumbprint() {

		return jkt;
	}


	/**
	 * Returns the available User-Agent fingerprint for proof-of-agent
	 * access.
	 *
	 * @return The User-Agent fingerprint, {@code null} if not specified.
	 */
	public @Nullable Base64URL getUAFingerprint() {

		return fpt;
	}

	
	/**
	 * Returns the creation time of this subject session.
	 *
	 * @return The subject session creation time.
	 */
	public Instant getCreationTime() {
		
		return creationTime;
	}
	
	
	/**
	 * Returns the maximum subject session lifetime.
	 *
	 * @return The maximum subject session lifetime, in minutes, zero for
	 *         default, negative for indefinite.
	 */
	public long getMaxLifetime() {
		
		return maxLifetime;
	}
	
	
	/**
	 * Computes the remaining maximum subject session lifetime.
	 *
	 * @return The remaining maximum subject session lifetime, in minutes,
	 *         negative for indefinite, zero if the maximum lifetime has
	 *         expired or {@link #maxLifetime} is zero.
	 */
	public long computeRemainingLifetime() {
		
		return computeRemainingLifetime(Instant.now());
	}
	
	
	/**
	 * Computes the remaining maximum subject session lifetime, relative
	 * to the specified instant.
	 *
	 * @param ref The reference instant. Must not be {@code null}.
	 *
	 * @return The remaining maximum subject session lifetime, in minutes,
	 *         negative for indefinite, zero if the maximum lifetime has
	 *         expired or {@link #maxLifetime} is zero.
	 */
	public long computeRemainingLifetime(final Instant ref) {
		
		// The return value reuses the field's sign convention. Negative means indefinite and zero
		// means the lifetime was never defined, so zero here does not by itself mean the lifetime
		// has expired.
		if (maxLifetime < 0) {
			// Indefinite
			return -1;
		}

		if (maxLifetime == 0) {
			// Default, not defined
			return 0;
		}
		
		Duration elapsedTime = Duration.between(creationTime, ref);
		
		// An elapsed time under 30 seconds counts as zero, so a freshly created session reports
		// its full lifetime. For example, with maxLifetime 60 and 20 seconds elapsed the result is
		// 60 rather than 59. A negative elapsed time, where ref is before creation, is not
		// clamped.
		if (elapsedTime.getSeconds() >= 0 && elapsedTime.getSeconds() < 30) {
			// Ignore elapsed times under 30 seconds
			elapsedTime = Duration.ZERO;
		}
		
		// The remaining time is max lifetime minus elapsed time. With maxLifetime 60 and 90
		// seconds elapsed, 58 min 30 s remain, and toMinutes() truncates that to 58.
		Duration remainingTime = Duration.of(maxLifetime, ChronoUnit.MINUTES).minus(elapsedTime);
		
		// Expiry reports zero, the same value as "not defined". Callers that need to tell these
		// apart should call maxLifetimeHasExpired() instead.
		if (remainingTime.isNegative() || remainingTime.isZero()) {
			return 0;
		}
		
		return remainingTime.toMinutes();
	}
	
	
	/**
	 * Indicates if the subject session maximum lifetime has expired.
	 *
	 * @param ref The reference instant. Must not be {@code null}.
	 *
	 * @return {@code true} if the subject session maximum lifetime has
	 *         expired at the reference instant.
	 */
	public boolean maxLifetimeHasExpired(final Instant ref) {

		// Only a positive lifetime can expire. The expiry is strict, so at exactly creation plus
		// maxLifetime the session has not yet expired.
		if (maxLifetime > 0) {
			return ref.isAfter(creationTime.plus(maxLifetime, ChronoUnit.MINUTES));
		}
		return false;
	}


	/**
	 * Returns the instant where the maximum session lifetime will expire.
	 *
	 * @return The expiration instant, {@code null} if not defined.
	 */
	public @Nullable Instant getMaxLifetimeExpiration() {
		
		// The creationTime null check can never fail, because every constructor sets the field to
		// a non-null value.
		if (maxLifetime > 0 && creationTime != null) {
			return creationTime.plus(maxLifetime, ChronoUnit.MINUTES);
		}
		return null;
	}
	
	
	/**
	 * Sets the maximum subject session lifetime.
	 *
	 * @param maxLifetime The maximum subject session lifetime, in
	 *                    minutes, zero for default, negative for
	 *                    indefinite.
	 */
	public void setMaxLifetime(final long maxLifetime) {
		
		this.maxLifetime = maxLifetime;
	}
	
	
	/**
	 * Returns the maximum subject authentication lifetime.
	 *
	 * @return The maximum subject authentication lifetime, in minutes,
	 *         zero for default, negative for indefinite.
	 */
	public long getAuthLifetime() {
		
		return authLifetime;
	}
	
	
	/**
	 * Indicates if the subject authentication lifetime has expired.
	 *
	 * @param ref The reference instant. Must not be {@code null}.
	 *
	 * @return {@code true} if the subject authentication lifetime has
	 *         expired at the reference instant.
	 */
	public boolean authLifetimeHasExpired(final Instant ref) {
		
		// Authentication age is measured from the subject authentication's own time, not from the
		// session creation time. Replacing the authentication therefore restarts this clock.
		if (authLifetime > 0) {
			return ref.isAfter(subjectAuth.getTime().plus(authLifetime, ChronoUnit.MINUTES));
		}
		return false;
	}
	
	
	/**
	 * Sets the maximum subject authentication lifetime.
	 *
	 * @param authLifetime The maximum subject authentication lifetime,
	 *                     in minutes, zero for default, negative for
	 *                     indefinite.
	 */
	public void setAuthLifetime(final long authLifetime) {
		
		this.authLifetime = authLifetime;
	}

	
	/**
	 * Returns the maximum idle subject session time.
	 *
	 * @return The maximum idle subject session time, in minutes, zero for
	 *         default, negative for indefinite.
	 */
	public long getMaxIdleTime() {
		
		return maxIdleTime;
	}
	
	
	/**
	 * Sets the maximum idle subject session time.
	 *
	 * @param maxIdleTime The maximum idle subject session time, in
	 *                    minutes, zero for default, negative for
	 *                    indefinite.
	 */
	public void setMaxIdleTime(final long maxIdleTime) {
		
		this.maxIdleTime = maxIdleTime;
	}
	
	
	/**
	 * Returns the relying parties authorised to use the subject session.
	 *
	 * @return The client IDs of the relying parties, as a live set.
	 */
	public Set<ClientID> getRelyingParties() {
		
		return relyingParties;
	}
	
	
	/**
	 * Returns the OIDC claims.
	 *
	 * @return The OIDC claims, {@code null} if none.
	 */
	public @Nullable JSONObject getClaims() {
		
		return claims;
	}
	
	
	/**
	 * Sets the OIDC claims (e.g. after more have been harvested).
	 *
	 * @param claims The OIDC claims, {@code null} if none.
	 */
	public void setClaims(final @Nullable JSONObject claims) {
		
		this.claims = claims;
	}
	
	
	/**
	 * Returns the OPs subject session data (transient).
	 *
	 * @return The OPs subject session data, {@code null} if none.
	 */
	public @Nullable JSONObject getData() {
		
		return data;
	}
	
	
	/**
	 * Sets the OPs subject session data (transient).
	 *
	 * @param data The OPs subject session data, {@code null} if none.
	 */
	public void setData(final @Nullable JSONObject data) {
		
		this.data = data;
	}
	
	
	/**
	 * Indicates if this subject session has been retrieved from an old
	 * version of the session store. For migration purposes only.
	 *
	 * @return {@code true} for a legacy SubjectSession instance.
	 */
	public boolean isLegacy() {
		
		return legacy;
	}
	
	
	/**
	 * Sets the specified legacy flag. For migration purposes only.
	 *
	 * @param legacy {@code true} for a legacy SubjectSession instance.
	 */
	public void setLegacy(final boolean legacy) {
		
		this.legacy = legacy;
	}
	
	
	/**
	 * Returns the JSON object representation of this object.
	 *
	 * @return The JSON object representation.
	 */
	public JSONObject toJSONObject() {
		
		JSONObject o = subjectAuth.toJSONObject();
		
		// The creation time is stored in whole epoch seconds, so a parse round trip drops
		// sub-second precision.
		o.put("creation_time", creationTime.getEpochSecond());

		// Default values are left out throughout this method, and parse() restores the same
		// defaults when a key is missing. Any default used here must match the one used in
		// parse().
		if (! SessionContext.DEFAULT.equals(ctx)) {
			o.put("ctx", ctx.value());
		}

		if (jkt != null) {
			o.put("jkt", jkt.toString());
		}

		if (fpt != null) {
			o.put("fpt", fpt.toString());
		}

		if (maxLifetime != DEFAULT_MAX_LIFETIME) {
			o.put("max_life", maxLifetime);
		}
		
		if (authLifetime != DEFAULT_AUTH_LIFETIME) {
			o.put("auth_life", authLifetime);
		}
		
		if (maxIdleTime != DEFAULT_MAX_IDLE_TIME) {
			o.put("max_idle", maxIdleTime);
		}
		
		if (claims != null) {
			o.put("claims", claims);
		}
		
		if (! relyingParties.isEmpty()) {

			List<String> rpList = new LinkedList<>();

			relyingParties.forEach(clientID -> rpList.add(clientID.getValue()));

			o.put("rps", rpList);
		}
		
		if (data != null) {
			o.put("data", data);
		}
		
		if (legacy) {
			o.put("legacy", true);
		}
		
		return o;
	}
	
	
	@Override
	public String toJSONString() {
		
		return JSON.toJSON(toJSONObject());
	}
	
	
	@Override
	public String toString() {
		
		return toJSONString();
	}
	
	
	/**
	 * Parses a subject session from the specified JSON object
	 * representation.
	 *
	 * @param jsonObject The JSON object representation. Must not be
	 *                   {@code null}.
	 *
	 * @return The subject session.
	 *
	 * @throws ParseException If the JSON object representation couldn't
	 *                        be parsed to a subject session.
	 */
	public static SubjectSession parse(final JSONObject jsonObject) throws ParseException {
		
		SubjectAuthentication subjectAuth = SubjectAuthentication.parse(jsonObject);
		
		Instant created = null;
		if (JSONObjectUtils.containsKey(jsonObject, "creation_time")) {
			// A missing "creation_time" key makes the constructor use the current time. Legacy
			// entries without the key therefore look newly created.
			created = Instant.ofEpochSecond(JSONObjectUtils.getLong(jsonObject, "creation_time"));
		}

		SessionContext ctx = SessionContext.DEFAULT;
		if (JSONObjectUtils.containsKey(jsonObject, "ctx")) {
			// The parsed context is checked against SessionContext.SUPPORTED only in the
			// constructor below. An unsupported value surfaces as a ParseException.
			ctx = new SessionContext(JSONObjectUtils.getString(jsonObject, "ctx"));
		}

		Base64URL jkt = null;
		if (JSONObjectUtils.containsKey(jsonObject, "jkt")) {
			jkt = new Base64URL(JSONObjectUtils.getString(jsonObject, "jkt"));
		}

		Base64URL fpt = null;
		if (JSONObjectUtils.containsKey(jsonObject, "fpt")) {
			fpt = new Base64URL(JSONObjectUtils.getString(jsonObject, "fpt"));
		}
		
		long maxLifetime = DEFAULT_MAX_LIFETIME;
		if (JSONObjectUtils.containsKey(jsonObject, "max_life")) {
			maxLifetime = JSONObjectUtils.getLong(jsonObject, "max_life");
		}
		
		long authLifetime = DEFAULT_AUTH_LIFETIME;
		if (JSONObjectUtils.containsKey(jsonObject, "auth_life")) {
			authLifetime = JSONObjectUtils.getLong(jsonObject, "auth_life");
		}
		
		long maxIdleTime = DEFAULT_MAX_IDLE_TIME;
		if (JSONObjectUtils.containsKey(jsonObject, "max_idle")) {
			maxIdleTime = JSONObjectUtils.getLong(jsonObject, "max_idle");
		}

		JSONObject claims = null;
		if (JSONObjectUtils.containsKey(jsonObject, "claims")) {
			claims = JSONObjectUtils.getJSONObject(jsonObject, "claims");
		}
		
		JSONObject data = null;
		if (JSONObjectUtils.containsKey(jsonObject, "data")) {
			data = JSONObjectUtils.getJSONObject(jsonObject, "data");
		}

		SubjectSession session;
		// IllegalArgumentException from validation, covering the context and the jkt and fpt
		// lengths, is converted into ParseException so callers handle only one failure type.
		try {
			session = new SubjectSession(
				subjectAuth,
				created,
				ctx,
				jkt,
				fpt,
				maxLifetime,
				authLifetime,
				maxIdleTime,
				claims,
				data);
			
		} catch (IllegalArgumentException e) {
			throw new ParseException(e.getMessage(), e);
		}
		
		// Relying parties are added after construction for the same reason as in Builder.build().
		// Duplicate entries in "rps" collapse in the set.
		if (JSONObjectUtils.containsKey(jsonObject, "rps")) {
			for (String rp: JSONObjectUtils.getStringList(jsonObject, "rps")) {
				session.getRelyingParties().add(new ClientID(rp));
			}
		}
		
		// The legacy flag is serialised only when it is true, so a missing key leaves it false.
		if (JSONObjectUtils.containsKey(jsonObject, "legacy")) {
			session.setLegacy(JSONObjectUtils.getBoolean(jsonObject, "legacy"));
		}
		
		return session;
	}
	
	
	/**
	 * Parses a subject session from the specified JSON object string
	 * representation.
	 *
	 * @param jsonObjectString The JSON object string representation. Must
	 *                         not be {@code null}.
	 *
	 * @return The subject session.
	 *
	 * @throws ParseException If the JSON object representation couldn't
	 *                        be parsed to a subject session.
	 */
	public static SubjectSession parse(final String jsonObjectString)
		throws ParseException {
		
		return parse(JSONObjectUtils.parse(jsonObjectString));
	}
}
