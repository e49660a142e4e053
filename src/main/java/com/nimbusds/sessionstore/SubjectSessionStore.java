package com.nimbusds.sessionstore;

import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.sessionstore.events.EventListeners;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The subject sessions store.
 */
public interface SubjectSessionStore {


	/**
	 * Adds a new subject session.
	 *
	 * @param session   The subject session to add. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must specify a tenant ID
	 *                  and issuer. Not {@code null}.
	 *
	 * @return The session ID and subject session entry.
	 *
	 * @throws SessionQuotaException If a session overflow occurred and
	 *                               this is set to throw an exception.
	 */
	Map.Entry<SID, SubjectSession> add(final SubjectSession session, final TenantContext tenantCtx)
		throws SessionQuotaException;


	/**
	 * Adds a new subject session with the specified session ID key.
	 *
	 * @param sidKey    The session ID key. Must not be {@code null}.
	 * @param session   The subject session to add. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must specify a tenant ID
	 *                  and issuer. Not {@code null}.
	 *
	 * @return The session ID and subject session entry.
	 *
	 * @throws SIDCollisionException If a session ID key collision
	 *                               occurred.
	 * @throws SessionQuotaException If a session overflow occurred and
	 *                               this is set to throw an exception.
	 */
	Map.Entry<SID, SubjectSession> add(final Base64URL sidKey, final SubjectSession session, final TenantContext tenantCtx)
		throws SIDCollisionException, SessionQuotaException;


	/**
	 * Gets the subject session with the specified session ID.
	 *
	 * @param sessionID          The session ID. Must not be {@code null}.
	 * @param ctx                The expected session context, {@code null}
	 *                           for any.
	 * @param skipLastUsedUpdate {@code true} to skip the session
	 *                           {@code lastUsed} update.
	 * @param tenantCtx          The tenant context. Must specify a tenant
	 *                           ID. Not {@code null}.
	 *
	 * @return The subject session, {@code null} if no such.
	 */
	@Nullable SubjectSession get(final SID sessionID, final @Nullable SessionContext ctx, final boolean skipLastUsedUpdate, final TenantContext tenantCtx);


	/**
	 * Gets the subject session with the specified session ID key.
	 *
	 * @param sidKey             The session ID key. Must not be
	 *                           {@code null}.
	 * @param ctx                The expected session context, {@code null}
	 *                           for any.
	 * @param skipLastUsedUpdate {@code true} to skip the session
	 *                           {@code lastUsed} update.
	 * @param tenantCtx          The tenant context. Must specify a tenant
	 *                           ID. Not {@code null}.
	 *
	 * @return The subject session, {@code null} if no such.
	 */
	@Nullable SubjectSession get(final Base64URL sidKey, final @Nullable SessionContext ctx, final boolean skipLastUsedUpdate, final TenantContext tenantCtx);


	/**
	 * Gets the subject sessions corresponding to the specified session
	 * IDs.
	 *
	 * @param sessionIDs The session IDs. Must not be {@code null}.
	 * @param consumer   The consumer for the available session entries.
	 *                   Must not be {@code null}.
	 * @param tenantCtx  The tenant context. Must specify a tenant ID.
	 *                   Not {@code null}.
	 */
	void get(final Set<SID> sessionIDs, final BiConsumer<SID, SubjectSession> consumer, final TenantContext tenantCtx);


	/**
	 * Gets the subject sessions of the specified subject.
	 *
	 * <p>A {@code null} entry consumer reference is accepted and 
	 * results in a noop.
	 *
	 * @param subject    The subject. Must not be {@code null}.
	 * @param consumer   The consumer for the available session entries,
	 *                   {@code null} for a noop.
	 * @param tenantCtx  The tenant context. Must specify a tenant ID.
	 *                   Not {@code null}.
	 */
	void get(final Subject subject, final BiConsumer<SID, SubjectSession> consumer, final TenantContext tenantCtx);


	/**
	 * Gets all sessions of the specified tenant.
	 *
	 * <p>A {@code null} entry consumer reference is accepted and 
	 * results in a noop.
	 *
	 * @param consumer   The consumer for the available session entries,
	 *                   {@code null} for a noop.
	 * @param tenantCtx  The tenant context. Must specify a tenant ID.
	 *                   Not {@code null}.
	 */
	void getAll(final BiConsumer<SID, SubjectSession> consumer, final TenantContext tenantCtx);


	/**
	 * Returns {@code true} if the session store contains sessions of
	 * the specified subject.
	 *
	 * @param subject   The subject. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must specify a tenant ID.
	 *                  Not {@code null}.
	 *
	 * @return {@code true} if sessions of the subject exist,
	 *         {@code false} if not.
	 */
	boolean hasSession(final Subject subject, final TenantContext tenantCtx);


	/**
	 * Updates the authentication details in the specified session.
	 *
	 * @param sessionID        The session ID. Must not be {@code null}.
	 * @param authentication   The authentication details.
	 *                         Must not be {@code null}.
	 * @param tenantCtx        The tenant context. Must specify a tenant
	 *                         ID. Not {@code null}.
	 *
	 * @return The updated session, {@code null} if no such.
	 */
	@Nullable SubjectSession updateSubjectAuthentication(final SID sessionID, final SubjectAuthentication authentication, final TenantContext tenantCtx);


	/**
	 * Updates the authentication lifetime in the specified session.
	 *
	 * @param sessionID    The session ID. Must not be {@code null}.
	 * @param authLifetime The authentication lifetime in minutes, zero for
	 *                     the tenant default.
	 * @param tenantCtx    The tenant context. Must specify a tenant ID.
	 *                     Not {@code null}.
	 *
	 * @return The updated session, {@code null} if no such.
	 */
	@Nullable SubjectSession updateAuthLifetime(final SID sessionID, final long authLifetime, final TenantContext tenantCtx);


	/**
	 * Updates the asserted claims in the specified session.
	 *
	 * @param sessionID   The session ID. Must not be {@code null}.
	 * @param claims      The asserted claims, {@code null} for none.
	 * @param tenantCtx   The tenant context. Must specify a tenant ID.
	 *                    Not {@code null}.
	 *
	 * @return The updated session, {@code null} if no such.
	 */
	@Nullable SubjectSession updateClaims(final SID sessionID, final @Nullable JSONObject claims, final TenantContext tenantCtx);


	/**
	 * Updates the auxiliary data in the specified session.
	 *
	 * @param sessionID   The session ID. Must not be {@code null}.
	 * @param data        The auxiliary data, {@code null} for none.
	 * @param tenantCtx   The tenant context. Must specify a tenant ID.
	 *                    Not {@code null}.
	 *
	 * @return The updated session, {@code null} if no such.
	 */
	@Nullable SubjectSession updateData(final SID sessionID, final @Nullable JSONObject data, final TenantContext tenantCtx);


	/**
	 * Updates the authentication, claims and data in the specified
	 * session.
	 *
	 * @param sessionID        The session ID. Must not be {@code null}.
	 * @param authentication   The authentication details, {@code null}
	 *                         for none.
	 * @param claims           The asserted claims, {@code null} for
	 *                         none.
	 * @param data             The auxiliary data, {@code null} for none.
	 * @param clientID         The available client ID.
	 *                         Must not be {@code null}.
	 * @param tenantCtx        The tenant context. Must specify a tenant
	 *                         ID. Not {@code null}.
	 *
	 * @return The updated session, {@code null} if no such.
	 */
	@Nullable SubjectSession update(final SID sessionID,
					final SubjectAuthentication authentication,
					final JSONObject claims,
					final JSONObject data,
					final ClientID clientID,
					final TenantContext tenantCtx);


	/**
	 * Adds a relying party to the specified subject session.
	 *
	 * @param sessionID The session ID. Must not be {@code null}.
	 * @param clientID  The relying party (client) ID to add. Must not 
	 *                  be {@code null}.
	 * @param tenantCtx The tenant context. Must specify a tenant ID.
	 *                  Not {@code null}.
	 *
	 * @return The updated session, {@code null} if no such.
	 */
	@Nullable SubjectSession addRelyingParty(final SID sessionID, final ClientID clientID, final TenantContext tenantCtx);


	/**
	 * Adds a relying party to the subject session with the specified
	 * session ID key.
	 *
	 * @param sidKey    The session ID key. Must not be {@code null}.
	 * @param clientID  The relying party (client) ID to add. Must not 
	 *                  be {@code null}.
	 * @param tenantCtx The tenant context. Must specify a tenant ID.
	 *                  Not {@code null}.
	 *
	 * @return The updated session, {@code null} if no such.
	 */
	@Nullable SubjectSession addRelyingParty(final Base64URL sidKey, final ClientID clientID, final TenantContext tenantCtx);


	/**
	 * Removes a relying party from the specified subject session.
	 *
	 * @param sessionID The session ID to remove. Must not be 
	 *                  {@code null}.
	 * @param clientID  The client ID to remove. Must not be 
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must specify a tenant ID.
	 *                  Not {@code null}.
	 *
	 * @return The updated session, {@code null} if no such.
	 */
	@Nullable SubjectSession removeRelyingParty(final SID sessionID, final ClientID clientID, final TenantContext tenantCtx);


	/**
	 * Ends (removes) the specified subject session.
	 *
	 * @param sessionID The session ID. Must not be {@code null}.
	 * @param ctx       The expected session context, {@code null} for
	 *                  any.
	 * @param tenantCtx The tenant context. Must specify a tenant ID.
	 *                  Not {@code null}.
	 *
	 * @return The removed session, {@code null} if no such.
	 */
	@Nullable SubjectSession end(final SID sessionID, final @Nullable SessionContext ctx, final TenantContext tenantCtx);


	/**
	 * Removes the specified session(s). The consumer will be executed
	 * for each removed session.
	 *
	 * <p>A {@code null} consumer reference is accepted and results in a
	 * noop.
	 *
	 * @param subject       The subject to remove the sessions for. Must
	 *                      not be {@code null}.
	 * @param sessionsSink  Optional sink for the removed sessions
	 *                      (or {@code null}).
	 * @param tenantCtx     The tenant context. Must specify a tenant ID.
	 *                      Not {@code null}.
	 */
	void end(final Subject subject, final BiConsumer<SID, SubjectSession> sessionsSink, TenantContext tenantCtx);


	/**
	 * Removes all subject sessions for the specified tenant.
	 *
	 * <p>A {@code null} consumer reference is accepted and 
	 * results in a noop.
	 *
	 * @param consumer   The consumer for the available session 
	 *                   entries, {@code null} for a noop.
	 * @param tenantCtx  The tenant context. Must specify a tenant ID.
	 *                   Not {@code null}.
	 */
	void endAll(final BiConsumer<SID, SubjectSession> consumer, final TenantContext tenantCtx);


	/**
	 * Removes all sessions and subjects for the specified tenant.
	 *
	 * @param tenantID The tenant ID, {@code null} for any.
	 */
	void clear(final @Nullable TID tenantID);


	/**
	 * Returns all subjects of the specified tenant.
	 *
	 * <p>A {@code null} entry consumer reference is accepted and 
	 * results in a noop.
	 *
	 * @param consumer  The consumer for the available subjects,
	 *                  {@code null} for a noop.
	 * @param tenantCtx The tenant context. Must specify a tenant ID.
	 *                  Not {@code null}.
	 */
	void getSubjects(final Consumer<Subject> consumer, final TenantContext tenantCtx);


	/**
	 * Counts the sessions of the specified subject in the store.
	 *
	 * @param subject   The subject, {@code null} for any.
	 * @param tenantCtx The tenant context. Must specify a tenant ID.
	 *                  Not {@code null}.
	 *
	 * @return The number of sessions, zero if none.
	 */
	int countSessions(final Subject subject, final TenantContext tenantCtx);


	/**
	 * Counts the subject sessions for the specified tenant in the store.
	 *
	 * @param tenantCtx The tenant context. Must specify a tenant ID.
	 * Not {@code null}.
	 *
	 * @return The number of sessions, zero if none.
	 */
	int countSessions(final TenantContext tenantCtx);


	/**
	 * Counts the subjects with sessions in the store.
	 *
	 * @param tenantCtx The tenant context. Must specify a tenant ID.
	 *                  Not {@code null}.
	 *
	 * @return The number of subjects, zero if none.
	 */
	int countSubjects(final TenantContext tenantCtx);


	/**
	 * Returns the session event notification listeners.
	 *
	 * @return The session event notification listeners.
	 */
	EventListeners getEventListeners();
	
	
	/**
	 * Returns the internal configuration.
	 *
	 * @return The internal configuration.
	 */
	InternalConfiguration getInternalConfiguration();


	/**
	 * Forces purging of any expired entries in the underlying cache
	 * storage.
	 *
	 * @param sessions          {@code true} to purge the expired sessions.
	 * @param index             {@code true} to purge the expired subject
	 *                          index entries.
	 * @param orphanedIndexKeys {@code true} to purge the orphaned subject
	 *                          index entries.
	 */
	void forcePurge(final boolean sessions, final boolean index, final boolean orphanedIndexKeys);


	/**
	 * Applies the tenant's HMAC to the specified session ID key.
	 *
	 * @param sidKey    The session ID key. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Not {@code null}.
	 *
	 * @return The session ID.
	 */
	SID applyHMAC(final Base64URL sidKey, final TenantContext tenantCtx);
}
