package com.nimbusds.sessionstore.rest;

import com.nimbusds.common.id.SID;
import com.nimbusds.common.json.JSON;
import com.nimbusds.common.json.JSONArrayWriter;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.sessionstore.SIDCollisionException;
import com.nimbusds.sessionstore.SessionQuotaException;
import com.nimbusds.sessionstore.SubjectAuthentication;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.sessionstore.TenantConfiguration;
import com.nimbusds.sessionstore.impl.JSONObjectWriter;
import com.nimbusds.sessionstore.impl.Loggers;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.servlet.TenantManagerLauncher;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Web API resource for accessing the subject session store via RESTful HTTP.
 * The tenant is resolved from the {@code Issuer} and {@code Tenant-ID}
 * request headers.
 *
 * <table>
 *     <tr><td>REST resource</td><td>HTTP method</td><td>Description</td></tr>
 *     <tr><td>/sessions</td><td>POST</td><td>Creates a session</td></tr>
 *     <tr><td>/sessions</td><td>GET</td><td>Gets sessions</td></tr>
 *     <tr><td>/sessions</td><td>DELETE</td><td>Removes session(s)</td></tr>
 *     <tr><td>/sessions/subject-auth</td><td>PUT</td><td>Updates a session subject authentication</td></tr>
 *     <tr><td>/sessions/claims</td><td>PUT</td><td>Updates the OIDC claims embedded in a session</td></tr>
 *     <tr><td>/sessions/claims</td><td>DELETE</td><td>Deletes the OIDC claims (if any) embedded in a session</td></tr>
 *     <tr><td>/sessions/data</td><td>PUT</td><td>Updates the custom data embedded in a session</td></tr>
 *     <tr><td>/sessions/data</td><td>DELETE</td><td>Deletes the custom data (if any) embedded in a session</td></tr>
 *     <tr><td>/sessions/count</td><td>GET</td><td>Counts active sessions for a specific subject or all</td></tr>
 *     <tr><td>/subjects</td><td>GET</td><td>Gets the subjects with active sessions</td></tr>
 *     <tr><td>/subjects/count</td><td>GET</td><td>Counts the subjects with active sessions</td></tr>
 *     <tr><td>/purge</td><td>POST</td><td>Manually force the removal of expired sessions</td></tr>
 * </table>
 *
 * <p>For details on the supported parameters and responses see the
 * member methods.
 */
@ThreadSafe
@Path("/")
public class WebAPI extends Application {


	private final SubjectSessionStore sessionStore;

	/**
	 * Shared by all concurrent requests handled by this singleton.
	 */
	private final TenantResolver tenantResolver;


	/**
	 * Creates a new web API resource for the specified subject
	 * session store.
	 *
	 * @param servletContext The servlet context. Found via injection.
	 *                       Must have the {@link Launcher#STORE_CTX_ATTRIBUTE_NAME subject session store}
	 *                       and {@link TenantManagerLauncher#TENANT_RESOLVER_CTX_ATTRIBUTE_NAME tenant resolver}
	 *                       servlet context attributes set. Must not be
	 *                       {@code null}.
	 */
	public WebAPI(@Context final ServletContext servletContext) {

		// The servlet context parameter is injected by the JAX-RS
		// container when the class is instantiated

		Object o = servletContext.getAttribute(Launcher.STORE_CTX_ATTRIBUTE_NAME);
		// The cast of a missing attribute yields null, so a store that was not registered goes
		// unnoticed until the first request uses the field. An attribute of the wrong type fails
		// here with ClassCastException.
		sessionStore = (SubjectSessionStore) o;

		o = servletContext.getAttribute(TenantManagerLauncher.TENANT_RESOLVER_CTX_ATTRIBUTE_NAME);
		// The resolver is taken from the context attribute under the resolver attribute name.
		// Every endpoint, including purge, relies on it to choose the tenant.
		tenantResolver = (TenantResolver) o;

		Loggers.MAIN_LOG.info("[SS0400] Created new JAX-RS subject session store endpoint instance");
	}


	/**
	 * The validator is looked up on every request from the resolved tenant's configuration, so
	 * each tenant is checked against its own token hash.
	 */
	private SHA256BasedAccessTokenValidator getAccessTokenValidator(final TenantContext tenantCtx) {

		return TenantConfiguration.from(tenantCtx).apiAccessTokenSHA256;
	}


	@Override
	public Set<Object> getSingletons() {

		// Register ourself with the JAX-RS container

		Set<Object> set = new HashSet<>(super.getSingletons());
		// This instance is added as a singleton, so one object serves all requests concurrently.
		// The request-independent state is kept in the two final fields.
		set.add(this);

		Loggers.MAIN_LOG.debug("[SS0401] Registered the subject session store with the JAX-RS container");

		return set;
	}


	/**
	 * Returns the underlying subject session store.
	 *
	 * @return The subject session store.
	 */
	public SubjectSessionStore getSessionStore() {

		return sessionStore;
	}


	/**
	 * Prints a web page with generic details about the web service.
	 * Accessed via HTTP GET {@code /}.
	 *
	 * @return The info banner.
	 */
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public String printBannerPage() {

		return "Web service: OpenID Connect session store\n" +
		       "Software vendor: Example Software Inc., https://vendor.example, (c) 2010 - 2018\n\n" +
		       "Supported RESTful resources:\n" +
		       "\t/sessions\n" +
		       "\t/sessions/subject-auth\n" +
			   "\t/sessions/data\n" +
			   "\t/sessions/count\n" +
		       "\t/subjects";
	}


	/**
	 * Adds the specified subject session. Intended for internal use by
	 * other OpenID Provider components over a private network.
	 *
	 * <p>Accessed via HTTP POST {@code /sessions}.
	 *
	 * @param authz       The HTTP {@code Authorization} header with the
	 *                    Bearer access token.
	 * @param issuerHeader The HTTP {@code Issuer} header. Optional.
	 * @param tidHeader   The HTTP {@code Tenant-ID} header, must be
	 *                    present if not using a unique tenant or
	 *                    resolving the tenant by issuer. Optional.
	 * @param sidKey      Optional HTTP {@code SID-Key} header, specifies
	 *                    a custom Base64URL-encoded session ID key.
	 *                    Ignored if a legacy session ID is specified.
	 * @param legacySID   Optional HTTP {@code Legacy-SID} header,
	 *                    specifies a custom Base64URL-encoded legacy
	 *                    session ID. The session is then marked as
	 *                    legacy.
	 * @param jsonString  The JSON formatted subject session. Must not be
	 *                    {@code null}.
	 *
	 * @return HTTP 201 Created with HTTP SID header and the session ID.
	 *         HTTP 400 Bad Request with a JSON object error response in
	 *         case of invalid or missing request parameters. HTTP 401
	 *         Unauthorisation with a JSON object error response in case
	 *         of invalid access token. HTTP 409 Conflict with a JSON
	 *         object error response in case of a session ID collision.
	 *         HTTP 503 Service Unavailable with a JSON object error
	 *         response in case of a internal server error.
	 */
	@Path("/sessions")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response add(@HeaderParam("Authorization") final String authz,
			    @HeaderParam("Issuer") final String issuerHeader,
			    @HeaderParam("Tenant-ID") final String tidHeader,
			    @HeaderParam("SID-Key") final String sidKey,
			    @HeaderParam("Legacy-SID") final String legacySID,
			    final String jsonString) {

		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (final TenantUnavailableException e) {
			Loggers.SESSION_LOG.error("[SS0402] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		// The tenant has to be resolved first because the bearer token is checked against that
		// tenant's own configured token hash. The return value is not inspected, so a rejected
		// token can only stop the request by this call throwing. Every statement below runs only
		// after a normal return.
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authz);
		// This records that a normal return from the validator implies the Authorization header
		// was present. It is checked only when the JVM runs with assertions enabled.
		assert authz != null;

		SubjectSession session;
		try {
			session = SubjectSession.parse(jsonString);
		} catch (ParseException e) {
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		Map.Entry<SID,SubjectSession> entry;

		// This is true only when both SID-Key and Legacy-SID are null, empty or whitespace. In
		// that case the store picks the session ID itself. If either header has text, the else
		// branch supplies the key.
		if (StringUtils.isBlank(sidKey) && StringUtils.isBlank(legacySID)) {
			// The SID is generated by the store
			try {
				entry = sessionStore.add(session, tenantCtx);
			} catch (SessionQuotaException e) {
				return WebAPIErrorResponse.exhaustedSessionQuota(e);
			}
		} else {
			// Use the key specified by the caller
			Base64URL sidKeyToUse;
			// Legacy-SID is tested before SID-Key, so when both are sent the legacy value wins and
			// SID-Key is ignored.
			if (StringUtils.isNotBlank(legacySID)) {
				// The SID is specified directly by the caller but must
				// be marked as the legacy type
				sidKeyToUse = new Base64URL(legacySID);
				// The legacy flag must be set before the session is handed to the store, so the
				// session is stored already marked as legacy.
				session.setLegacy(true);
			} else if (StringUtils.isNotBlank(sidKey)) {
				sidKeyToUse = new Base64URL(sidKey);
			} else {
				// Won't happen
				throw new AssertionError();
			}

			try {
				// Each outcome of the caller-keyed add has its own response.
				// IllegalArgumentException becomes 400 with its message. A key already taken
				// becomes 409. An exhausted session quota gets its own error response.
				entry = sessionStore.add(sidKeyToUse, session, tenantCtx);
			} catch (IllegalArgumentException e) {
				return WebAPIErrorResponse.badRequest(e.getMessage());
			} catch (SIDCollisionException e) {
				return WebAPIErrorResponse.sidCollision();
			} catch (SessionQuotaException e) {
				return WebAPIErrorResponse.exhaustedSessionQuota(e);
			}
		}

		// The new session ID is returned only in the SID response header. The 201 response has no
		// body.
		return Response
			.status(Response.Status.CREATED)
			.header("SID", entry.getKey().toString())
			.build();
	}


	/**
	 * Gets a subject session with the specified ID, all active sessions
	 * for a specific subject, or all active sessions. Accessed via HTTP
	 * GET {@code /sessions}.
	 *
	 * @param authz       The HTTP {@code Authorization} header with the
	 *                    Bearer access token.
	 * @param issuerHeader The HTTP {@code Issuer} header. Optional.
	 * @param tidHeader   The HTTP {@code Tenant-ID} header, must be
	 *                    present if not using a unique tenant or
	 *                    resolving the tenant by issuer. Optional.
	 * @param sid         The HTTP {@code SID} header. Optional.
	 * @param subject     The subject whose sessions to return as a JSON
	 *                    object. Optional. Ignored if the HTTP SID
	 *                    header is specified. If neither is specified
	 *                    all sessions are returned.
	 *
	 * @return HTTP 200 OK with the requested subject session(s) in JSON.
	 *         HTTP 401 Unauthorisation with a JSON object error response
	 *         in case of invalid access token. HTTP 404 Not Found with a
	 *         JSON object error response in case of no match or invalid
	 *         SID. HTTP 503 Service Unavailable with a JSON object error
	 *         response in case of a internal server error.
	 */
	@Path("/sessions")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(@HeaderParam("Authorization") final String authz,
				    @HeaderParam("Issuer") final String issuerHeader,
			    @HeaderParam("Tenant-ID") final String tidHeader,
			    @HeaderParam("SID") final String sid,
			    @QueryParam("subject") final String subject) {

		final TenantContext tenantCtx;

		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (final TenantUnavailableException e) {
			Loggers.SESSION_LOG.error("[SS0403] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authz);
		assert authz != null;

		// A non-blank SID header takes priority over the subject parameter. A whitespace-only SID
		// counts as absent and falls through to the subject or all-sessions branch.
		if (StringUtils.isNotBlank(sid)) {
			// Get session by ID
			SubjectSession session = sessionStore.get(new SID(sid), null, false, tenantCtx);
			// A null from the store means no session has this ID for the tenant, which is reported
			// as 404.
			if (session == null)
				return WebAPIErrorResponse.invalidSID();
			return Response
				.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON)
				.entity(JSON.toJSON(session.toJSONObject()))
				.build();

		} else if (StringUtils.isNotBlank(subject)) {

			// Get sessions by subject
			StreamingOutput streamer = os -> {
				// The lambda runs only when the container writes the response body, after this
				// method has returned. By then the 200 status has already been chosen. The start
				// and end calls must wrap the store call so that the streamed sessions form one
				// JSON object, encoded as UTF-8.
				JSONObjectWriter writer = new JSONObjectWriter(new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8)));
				writer.writeStart();
				sessionStore.get(new Subject(subject), writer, tenantCtx);
				writer.writeEnd();
			};
			return Response.ok(streamer).build();

		} else {

			// Return all sessions
			StreamingOutput streamer = os -> {
				JSONObjectWriter writer = new JSONObjectWriter(new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8)));
				writer.writeStart();
				sessionStore.getAll(writer, tenantCtx);
				writer.writeEnd();
			};
			return Response.ok(streamer).build();
		}
	}


	/**
	 * Removes a subject session with the specified ID, all active
	 * sessions for a specific subject, or all active sessions. Accessed
	 * via HTTP DELETE {@code /sessions}.
	 *
	 * @param authz       The HTTP {@code Authorization} header with the
	 *                    Bearer access token.
	 * @param issuerHeader The HTTP {@code Issuer} header. Optional.
	 * @param tidHeader   The HTTP {@code Tenant-ID} header, must be
	 *                    present if not using a unique tenant or
	 *                    resolving the tenant by issuer. Optional.
	 * @param sid         The HTTP {@code SID} header. Optional.
	 * @param subject     The subject whose sessions to remove. The
	 *                    removed sessions are returned in a JSON object.
	 *                    Optional. Ignored if the HTTP SID header is
	 *                    specified.
	 * @param all         A {@code true} parameter value requests the
	 *                    removal and return of all active sessions.
	 *                    Optional. Ignored if the HTTP SID header or
	 *                    the subject parameter are specified.
	 * @param quiet       A {@code true} parameter value specifies that a
	 *                    response body is not required. Optional.
	 *                    Ignored if the HTTP SID header or the subject
	 *                    parameter are specified.
	 *
	 * @return HTTP 200 OK with the removed session(s) in JSON. HTTP 204
	 *         No Content in case of successful request with a
	 *         {@code quiet} parameter with a {@code true} value. HTTP 400
	 *         Bad Request with a JSON object error response in case of
	 *         invalid or missing request parameters. HTTP 401
	 *         Unauthorisation with a JSON object error response in case
	 *         of invalid access token. HTTP 404 Not Found with a JSON
	 *         object error response in case of no match or invalid SID.
	 *         HTTP 503 Service Unavailable with a JSON object error
	 *         response in case of a internal server error.
	 */
	@Path("/sessions")
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public Response remove(@HeaderParam("Authorization") final String authz,
			       @HeaderParam("Issuer") final String issuerHeader,
			       @HeaderParam("Tenant-ID") final String tidHeader,
			       @HeaderParam("SID") final String sid,
			       @QueryParam("subject") final String subject,
			       @QueryParam("all") final String all,
			       @QueryParam("quiet") final String quiet) {

		final TenantContext tenantCtx;

		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (final TenantUnavailableException e) {
			Loggers.SESSION_LOG.error("[SS0404] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authz);
		assert authz != null;

		// As with GET, the SID header wins over the subject parameter, and the subject wins over
		// all. The quiet parameter is consulted only in the all branch.
		if (StringUtils.isNotBlank(sid)) {
			// Remove a session by ID
			SubjectSession session = sessionStore.end(new SID(sid), null, tenantCtx);
			if (session == null)
				return WebAPIErrorResponse.invalidSID();
			return Response
				.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON)
				.entity(JSON.toJSON(session.toJSONObject()))
				.build();

		} else if (StringUtils.isNotBlank(subject)) {

			// Remove sessions by subject
			StreamingOutput streamer = os -> {
				JSONObjectWriter writer = new JSONObjectWriter(new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8)));
				writer.writeStart();
				sessionStore.end(new Subject(subject), writer, tenantCtx);
				writer.writeEnd();
			};
			return Response.ok(streamer).build();
		} else if ("true".equalsIgnoreCase(all)) {

			// Remove all sessions
			if ("true".equalsIgnoreCase(quiet)) {
				// In quiet mode the tenant's sessions are cleared by tenant ID without being read
				// out. That is why this branch returns 204 with no body.
				sessionStore.clear(tenantCtx.getTenantID());
				return Response.noContent().build();
			} else {
				StreamingOutput streamer = os -> {
					JSONObjectWriter writer = new JSONObjectWriter(new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8)));
					writer.writeStart();
					// In non-quiet mode, each removed session is written into the response while
					// the stream is produced. The removal happens when the body is written, not
					// when this method returns.
					sessionStore.endAll(writer, tenantCtx);
					writer.writeEnd();
				};
				return Response.ok(streamer).build();
			}

		} else {
			return WebAPIErrorResponse.badRequest("No session(s) specified");
		}
	}


	/**
	 * Counts all active sessions, or registered for a specific subject.
	 *
	 * <p>Accessed via HTTP GET {@code /sessions/count}.
	 *
	 * @param authz       The HTTP {@code Authorization} header with the
	 *                    Bearer access token.
	 * @param issuerHeader The HTTP {@code Issuer} header. Optional.
	 * @param tidHeader   The HTTP {@code Tenant-ID} header, must be
	 *                    present if not using a unique tenant or
	 *                    resolving the tenant by issuer. Optional.
	 * @param subject     The OIDC subject to count the sessions for. When
	 *                    specified with a value the result is the number
	 *                    of active sessions registered for the subject.
	 *                    When specified with no value the result is the
	 *                    number of all active sessions.
	 *
	 * @return HTTP 200 OK with the count in plain text in the HTTP body.
	 *         HTTP 401 Unauthorisation with a JSON object error response
	 *         in case of invalid access token. HTTP 503 Service
	 *         Unavailable with a JSON object error response in case of a
	 *         internal server error.
	 */
	@Path("/sessions/count")
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public Response count(@HeaderParam("Authorization") final String authz,
			      @HeaderParam("Issuer") final String issuerHeader,
			      @HeaderParam("Tenant-ID") final String tidHeader,
			      @QueryParam("subject") final String subject) {

		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (final TenantUnavailableException e) {
			Loggers.SESSION_LOG.error("[SS0405] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authz);
		assert authz != null;

		int count;

		// A blank or whitespace-only subject counts all of the tenant's sessions, the same as
		// leaving the parameter out.
		if (StringUtils.isNotBlank(subject)) {
			// Count for specific subject
			count = sessionStore.countSessions(new Subject(subject), tenantCtx);
		} else {
			// Count all sessions
			count = sessionStore.countSessions(tenantCtx);
		}

		// The count is sent as bare decimal text, for example 42 becomes the body "42".
		return Response
			.status(Response.Status.OK)
			.type(MediaType.TEXT_PLAIN)
			.entity(Integer.toString(count))
			.build();
	}


	/**
	 * Updates the subject authentication stored in a subject session
	 * with the specified ID. Accessed via HTTP PUT
	 * {@code /sessions/subject-auth}.
	 *
	 * @param authz       The HTTP {@code Authorization} header with the
	 *                    Bearer access token.
	 * @param issuerHeader The HTTP {@code Issuer} header. Optional.
	 * @param tidHeader   The HTTP {@code Tenant-ID} header, must be
	 *                    present if not using a unique tenant or
	 *                    resolving the tenant by issuer. Optional.
	 * @param sid         The HTTP {@code SID} header.
	 * @param jsonString  The JSON formatted subject authentication.
	 *
	 * @return HTTP 204 No Content in case of successful operation.
	 *         HTTP 400 Bad Request with a JSON object error response in
	 *         case of invalid or missing request parameters. HTTP 401
	 *         Unauthorisation with a JSON object error response in case
	 *         of invalid access token. HTTP 404 Not Found with a JSON
	 *         object error response in case of no match or invalid SID.
	 *         HTTP 503 Service Unavailable with a JSON object error
	 *         response in case of a internal server error.
	 */
	@Path("/sessions/subject-auth")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateSubjectAuth(@HeaderParam("Authorization") final String authz,
					  @HeaderParam("Issuer") final String issuerHeader,
					  @HeaderParam("Tenant-ID") final String tidHeader,
					  @HeaderParam("SID") final String sid,
					  final String jsonString) {

		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (final TenantUnavailableException e) {
			Loggers.SESSION_LOG.error("[SS0406] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authz);
		assert authz != null;

		// A missing SID is rejected before the body is parsed. A request with both a bad SID and a
		// bad body therefore reports the missing SID.
		if (StringUtils.isBlank(sid)) {
			return WebAPIErrorResponse
				.badRequest("Missing SID header parameter");
		}

		SubjectAuthentication subjectAuth;
		try {
			subjectAuth = SubjectAuthentication.parse(jsonString);

		} catch (ParseException e) {
			return WebAPIErrorResponse
				.badRequest(e.getMessage());
		}

		// The store returns null when no session has this ID, so a non-null result is what counts
		// as found.
		boolean found = sessionStore.updateSubjectAuthentication(new SID(sid), subjectAuth, tenantCtx) != null;

		if (! found) {
			return WebAPIErrorResponse.invalidSID();
		} else {
			return Response
				.status(Response.Status.NO_CONTENT)
				.build();
		}
	}


	/**
	 * Replaces the OpenID Connect claims set in a subject session.
	 * Accessed via HTTP PUT {@code /sessions/claims}.
	 *
	 * @param authz  The HTTP {@code Authorization} header with the
	 *               Bearer access token.
	 * @param issuerHeader The HTTP {@code Issuer} header. Optional.
	 * @param tidHeader   The HTTP {@code Tenant-ID} header, must be
	 *                    present if not using a unique tenant or
	 *                    resolving the tenant by issuer. Optional.
	 * @param sid    The HTTP {@code SID} header.
	 * @param jsonString The JSON formatted OpenID Connect claims.
	 *
	 * @return HTTP 204 No Content in case of successful operation.
	 *         HTTP 400 Bad Request with a JSON object error response in
	 *         case of invalid or missing request parameters. HTTP 401
	 *         Unauthorisation with a JSON object error response in case
	 *         of invalid access token. HTTP 404 Not Found with a JSON
	 *         object error response in case of no match or invalid SID.
	 *         HTTP 503 Service Unavailable with a JSON object error
	 *         response in case of a internal server error.
	 */
	@Path("/sessions/claims")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateClaims(@HeaderParam("Authorization") final String authz,
				     @HeaderParam("Issuer") final String issuerHeader,
					      @HeaderParam("Tenant-ID") final String tidHeader,
					      @HeaderParam("SID") final String sid,
					      final String jsonString) {

		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (final TenantUnavailableException e) {
			Loggers.SESSION_LOG.error("[SS0407] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authz);
		assert authz != null;

		if (StringUtils.isBlank(sid)) {
			return WebAPIErrorResponse
				.badRequest("Missing SID header parameter");
		}

		JSONObject json;

		try {
			// The body must parse as a JSON object. The parsed object then replaces the session's
			// claims in whole.
			json = JSONObjectUtils.parse(jsonString);

		} catch (ParseException e) {
			return WebAPIErrorResponse
				.badRequest(e.getMessage());
		}

		boolean found = sessionStore.updateClaims(new SID(sid), json, tenantCtx) != null;

		if (! found) {
			return WebAPIErrorResponse.invalidSID();
		} else {
			return Response
				.status(Response.Status.NO_CONTENT)
				.build();
		}
	}


	/**
	 * Deletes the OpenID Connect claims (if any) set in a subject
	 * session. Accessed via HTTP DELETE {@code /sessions/claims}.
	 *
	 * @param authz       The HTTP {@code Authorization} header with the
	 *                    Bearer access token.
	 * @param issuerHeader The HTTP {@code Issuer} header. Optional.
	 * @param tidHeader   The HTTP {@code Tenant-ID} header, must be
	 *                    present if not using a unique tenant or
	 *                    resolving the tenant by issuer. Optional.
	 * @param sid         The HTTP {@code SID} header.
	 *
	 * @return HTTP 204 No Content in case of successful operation.
	 *         HTTP 400 Bad Request with a JSON object error response in
	 *         case of invalid or missing request parameters. HTTP 401
	 *         Unauthorisation with a JSON object error response in case
	 *         of invalid access token. HTTP 404 Not Found with a JSON
	 *         object error response in case of no match or invalid SID.
	 *         HTTP 503 Service Unavailable with a JSON object error
	 *         response in case of a internal server error.
	 */
	@Path("/sessions/claims")
	@DELETE
	public Response deleteClaims(@HeaderParam("Authorization") final String authz,
				     @HeaderParam("Issuer") final String issuerHeader,
				     @HeaderParam("Tenant-ID") final String tidHeader,
				     @HeaderParam("SID") final String sid) {

		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (final TenantUnavailableException e) {
			Loggers.SESSION_LOG.error("[SS0408] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authz);

		if (StringUtils.isBlank(sid)) {
			return WebAPIErrorResponse
				.badRequest("Missing SID header parameter");
		}

		// Passing null claims is how the claims get deleted. A null return still means the SID
		// matched no session.
		boolean found = sessionStore.updateClaims(new SID(sid), null, tenantCtx) != null;

		if (! found) {
			return WebAPIErrorResponse.invalidSID();
		} else {
			return Response
				.status(Response.Status.NO_CONTENT)
				.build();
		}
	}


	/**
	 * Replaces the custom data embedded in a subject session.
	 * Accessed via HTTP PUT {@code /sessions/data}.
	 *
	 * @param authz  The HTTP {@code Authorization} header with the
	 *               Bearer access token.
	 * @param issuerHeader The HTTP {@code Issuer} header. Optional.
	 * @param tidHeader   The HTTP {@code Tenant-ID} header, must be
	 *                    present if not using a unique tenant or
	 *                    resolving the tenant by issuer. Optional.
	 * @param sid    The HTTP {@code SID} header.
	 * @param jsonString The JSON formatted custom data.
	 *
	 * @return HTTP 204 No Content in case of successful operation.
	 *         HTTP 400 Bad Request with a JSON object error response in
	 *         case of invalid or missing request parameters. HTTP 401
	 *         Unauthorisation with a JSON object error response in case
	 *         of invalid access token. HTTP 404 Not Found with a JSON
	 *         object error response in case of no match or invalid SID.
	 *         HTTP 503 Service Unavailable with a JSON object error
	 *         response in case of a internal server error.
	 */
	@Path("/sessions/data")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateData(@HeaderParam("Authorization") final String authz,
				   @HeaderParam("Issuer") final String issuerHeader,
			    @HeaderParam("Tenant-ID") final String tidHeader,
			    @HeaderParam("SID") final String sid,
			    final String jsonString) {

		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (final TenantUnavailableException e) {
			Loggers.SESSION_LOG.error("[SS0409] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authz);
		assert authz != null;

		if (StringUtils.isBlank(sid)) {
			return WebAPIErrorResponse
				.badRequest("Missing SID header parameter");
		}

		JSONObject json;

		try {
			json = JSONObjectUtils.parse(jsonString);

		} catch (ParseException e) {
			return WebAPIErrorResponse
				.badRequest(e.getMessage());
		}

		// A non-null return from the store means a session with this SID was found and its custom
		// data was replaced with the parsed object.
		boolean found = sessionStore.updateData(new SID(sid), json, tenantCtx) != null;

		if (! found) {
			return WebAPIErrorResponse.invalidSID();
		} else {
			return Response
				.status(Response.Status.NO_CONTENT)
				.build();
		}
	}


	/**
	 * Deletes the custom data (if any) embedded in a subject session.
	 * Accessed via HTTP DELETE {@code /sessions/data}.
	 *
	 * @param authz       The HTTP {@code Authorization} header with the
	 *                    Bearer access token.
	 * @param issuerHeader The HTTP {@code Issuer} header. Optional.
	 * @param tidHeader   The HTTP {@code Tenant-ID} header, must be
	 *                    present if not using a unique tenant or
	 *                    resolving the tenant by issuer. Optional.
	 * @param sid         The HTTP {@code SID} header.
	 *
	 * @return HTTP 204 No Content in case of successful operation.
	 *         HTTP 400 Bad Request with a JSON object error response in
	 *         case of invalid or missing request parameters. HTTP 401
	 *         Unauthorisation with a JSON object error response in case
	 *         of invalid access token. HTTP 404 Not Found with a JSON
	 *         object error response in case of no match or invalid SID.
	 *         HTTP 503 Service Unavailable with a JSON object error
	 *         response in case of a internal server error.
	 */
	@Path("/sessions/data")
	@DELETE
	public Response deleteData(@HeaderParam("Authorization") final String authz,
				   @HeaderParam("Issuer") final String issuerHeader,
				   @HeaderParam("Tenant-ID") final String tidHeader,
				   @HeaderParam("SID") final String sid) {

		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (final TenantUnavailableException e) {
			Loggers.SESSION_LOG.error("[SS0410] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authz);

		if (StringUtils.isBlank(sid)) {
			return WebAPIErrorResponse
				.badRequest("Missing SID header parameter");
		}

		// Passing null data removes the session's custom data. A null return means the SID matched
		// no session.
		boolean found = sessionStore.updateData(new SID(sid), null, tenantCtx) != null;

		if (! found) {
			return WebAPIErrorResponse.invalidSID();
		} else {
			return Response
				.status(Response.Status.NO_CONTENT)
				.build();
		}
	}


	/**
	 * Gets the subjects with at least one active session. Accessed via
	 * HTTP GET {@code /subjects}.
	 *
	 * @param authz       The HTTP {@code Authorization} header with the
	 *                    Bearer access token.
	 * @param issuerHeader The HTTP {@code Issuer} header. Optional.
	 * @param tidHeader   The HTTP {@code Tenant-ID} header, must be
	 *                    present if not using a unique tenant or
	 *                    resolving the tenant by issuer. Optional.
	 *
	 * @return HTTP 200 OK with the subjects in a JSON array. HTTP 401
	 *         Unauthorisation with a JSON object error response in case
	 *         of invalid access token. HTTP 503 Service Unavailable with
	 *         a JSON object error response in case of a internal server
	 *         error.
	 */
	@Path("/subjects")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSubjects(@HeaderParam("Authorization") final String authz,
				    @HeaderParam("Issuer") final String issuerHeader,
				    @HeaderParam("Tenant-ID") final String tidHeader) {

		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (final TenantUnavailableException e) {
			Loggers.SESSION_LOG.error("[SS0411] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authz);
		assert authz != null;

		// Subjects are streamed as a JSON array, not an object. The start and end calls bracket
		// the subjects the store writes.
		StreamingOutput streamer = os -> {
			JSONArrayWriter<Subject> writer = new JSONArrayWriter<>(new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8)));
			writer.writeStart();
			sessionStore.getSubjects(writer, tenantCtx);
			writer.writeEnd();
		};

		return Response.ok(streamer).build();
	}


	/**
	 * Counts all active subjects.
	 *
	 * <p>Accessed via HTTP GET {@code /subjects/count}.
	 *
	 * @param authz       The HTTP {@code Authorization} header with the
	 *                    Bearer access token.
	 * @param issuerHeader The HTTP {@code Issuer} header. Optional.
	 * @param tidHeader   The HTTP {@code Tenant-ID} header, must be
	 *                    present if not using a unique tenant or
	 *                    resolving the tenant by issuer. Optional.
	 *
	 * @return HTTP 200 OK with the count in plain text in the HTTP body.
	 *         HTTP 401 Unauthorisation with a JSON object error response
	 *         in case of invalid access token. HTTP 503 Service
	 *         Unavailable with a JSON object error response in case of a
	 *         internal server error.
	 */
	@Path("/subjects/count")
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public Response countSubjects(@HeaderParam("Authorization") final String authz,
				      @HeaderParam("Issuer") final String issuerHeader,
				      @HeaderParam("Tenant-ID") final String tidHeader) {

		final TenantContext tenantCtx;
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
		} catch (final TenantUnavailableException e) {
			Loggers.SESSION_LOG.error("[SS0412] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authz);
		assert authz != null;

		// Count all subjects with a session
		int count = sessionStore.countSubjects(tenantCtx);

		return Response
			.status(Response.Status.OK)
			.type(MediaType.TEXT_PLAIN)
			.entity(Integer.toString(count))
			.build();
	}


	/**
	 * Forces the purge of expired sessions from the store. Accessed via
	 * HTTP POST {@code /purge}. Only allowed for unique tenant mode.
	 *
	 * @param authz  The HTTP {@code Authorization} header with the
	 *               Bearer access token.
	 * @param async  {@code true} to run the purge asynchronously from a
	 *               background thread. Optional. Defaults to
	 *               {@code false} if not specified.
	 *
	 * @return HTTP 204 No Content if the force purge was done, or
	 *         started in case of an asynchronous purge. HTTP 400 Bad
	 *         Request with a JSON object error response in a multi-tenant
	 *         deployment. HTTP 401 Unauthorisation with a JSON object
	 *         error response in case of invalid access token. HTTP 503
	 *         Service Unavailable with a JSON object error response in
	 *         case of a internal server error.
	 */
	@Path("/purge")
	@POST
	public Response purgeExpiredSessions(@HeaderParam("Authorization") final String authz,
					     @QueryParam("async") final String async) {

		// The deployment-mode check runs before tenant resolution and token validation. In a
		// multi-tenant deployment the 400 is returned without the Authorization header being
		// examined.
		if (tenantResolver.isForMultiTenantDeployment()) {
			// Unique tenant mode only
			return WebAPIErrorResponse.badRequest("Not supported in multi-tenant edition");
		}

		final TenantContext tenantCtx;
		try {
			// In single-tenant mode a null tenant ID resolves to the one tenant, whose token
			// configuration is then used for validation.
			tenantCtx = tenantResolver.resolveTenantContext((TID) null);
		} catch (final TenantUnavailableException e) {
			Loggers.SESSION_LOG.error("[SS0413] Invalid request: {}", e.getMessage());
			return WebAPIErrorResponse.badRequest(e.getMessage());
		}

		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authz);
		assert authz != null;

		if ("true".equalsIgnoreCase(async)) {
			// The async form returns 204 as soon as the thread is started. It does not wait for
			// the purge to finish, and an exception thrown by the purge never reaches the caller.
			// Each such request starts a new thread.
			new Thread(() -> sessionStore.forcePurge(true, true, true)).start();
		} else {
			// The synchronous form blocks the request until the purge returns.
			sessionStore.forcePurge(true, true, true);
		}

		return Response.noContent().build();
	}
}
