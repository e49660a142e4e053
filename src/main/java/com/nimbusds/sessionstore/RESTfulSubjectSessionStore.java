package com.nimbusds.sessionstore;

import com.nimbusds.common.id.SID;
import com.nimbusds.common.oauth2.BasicAccessTokenValidator;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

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
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

/**
 * RESTful interface for OpenID Connect subject session storage.
 */
@ThreadSafe
@Path("/")
public class RESTfulSubjectSessionStore extends Application {


	/**
	 * The Bearer access token validator.
	 */
	private final BasicAccessTokenValidator accessTokenValidator;


	/**
	 * The subject session storage.
	 */
	private final SubjectSessionStore sessionStore;
	
	
	/**
	 * Creates a new RESTful interface for OpenID Connect subject session 
	 * storage. The subject session store is initialised from a servlet
	 * context attribute.
	 *
	 * @param servletContext The servlet context.
	 */
	public RESTfulSubjectSessionStore(@Context ServletContext servletContext) {
		
		// Get session store from servlet context attribute
		Object ctxObject = servletContext.getAttribute("com.nimbusds.sessionstore.SubjectSessionStore");
		
		// The store must be placed in the servlet context under this exact attribute name before
		// the JAX-RS container builds this endpoint; a missing or wrongly typed attribute aborts
		// construction.
		if (ctxObject instanceof SubjectSessionStore) {
			sessionStore = (SubjectSessionStore)ctxObject;
		} else {
			// Failing here stops the endpoint from coming up at all, instead of leaving a null
			// store that would only fail on the first request.
			throw new RuntimeException("Couldn't load OpenID Connect subject session store: Missing servlet context attribute");
		}

		// Init access token validator
		accessTokenValidator = new BasicAccessTokenValidator(sessionStore.getConfiguration().apiAccessToken);
	
		// One log line per constructed instance; more than one line points to the container
		// creating more than one endpoint object.
		Loggers.MAIN_LOG.info("[SS0400] Created new JAX-RS subject session store endpoint instance");
	}

	
	/**
	 * Registers this already built instance as the only resource singleton, so every request is
	 * served by the one validator and store set up in the constructor.
	 */
	@Override
	public Set<Object> getSingletons() {
	
		// A new set is built on each call, so callers can't alter a shared registration set.
		Set<Object> set = new HashSet<Object>();
		set.add(this);

		Loggers.MAIN_LOG.debug("[SS0401] Registered the subject session store with the JAX-RS container");
		
		return set;
	}
	
	
	/**
	 * Gets the subject session store.
	 *
	 * @return The subject session store.
	 */
	public SubjectSessionStore getSessionStore() {
		
		return sessionStore;
	}
	
	
	/**
	 * Creates a new subject session.
	 *
	 * @param authzHeader  The Authorization header. Must contain a valid
	 *                     Bearer access token for API authorisation.
	 * @param jsonObjectString The JSON object for the subject session to 
	 *                         create, as a string. Must not be {@code 
	 *                         null}.
	 *
	 * @return <i>201 Created</i> HTTP response with the subject session 
	 *         identifier (SID) as the text/plain entity on success, other 
	 *         response on failure.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.TEXT_PLAIN)
	public Response add(final @HeaderParam("Authorization") String authzHeader,
			    final String jsonObjectString) {
		
		// Check access token
		accessTokenValidator.validateBearerAccessToken(authzHeader);
		
		// Access token validation above runs before any body parsing, so an unauthorised request
		// never reaches the parser or the store.
		SubjectSession session;
		
		try {
			// A malformed or incomplete session body becomes a 400 response rather than an
			// exception leaving the method.
			session = SubjectSession.parse(jsonObjectString);
			
		} catch (ParseException e) {
			
			return WebAPIExceptionResponse.forBadRequest(e.getMessage());
		}
		
		Map.Entry<SID,SubjectSession> sessionEntry;
		
		try {
			// The store assigns the SID; the client never chooses it.
			sessionEntry = sessionStore.add(session);
			
		} catch (SessionQuotaException e) {
			
			// A full session quota is reported as 409 Conflict, apart from the 500 used for other
			// store failures.
			return WebAPIExceptionResponse.forSessionQuotaException(e);
			
		} catch (StoreException e) {
			
			return WebAPIExceptionResponse.forStoreException(e);
		}

		// The body is the bare SID string, not JSON, so clients read the new identifier straight
		// from the entity.
		return Response.status(Response.Status.CREATED).
			entity(sessionEntry.getKey().toString()). // the SID
			type(MediaType.TEXT_PLAIN).
			build();
	}
	
	
	/**
	 * Gets all subject sessions. If a <em>subject</em> query parameter is
	 * specified the returned sessions will be for the matching subject.
	 *
	 * @param authzHeader  The Authorization header. Must contain a valid
	 *                     Bearer access token for API authorisation.
	 * @param subjectValue When not {@code null} retrieve the sessions for
	 *                     the matching subject only.
	 *
	 * @return <i>200 OK</i> HTTP response with the subject sessions in 
	 *         JSON format as the application/json entity on success, 
	 *         other response on failure.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAll(final @HeaderParam("Authorization") String authzHeader,
			       final @QueryParam("subject") String subjectValue) {

		// Check access token
		accessTokenValidator.validateBearerAccessToken(authzHeader);
		
		Map<SID,SubjectSession> sessionMap;

		try {
			// Only a missing query parameter selects all sessions; an empty subject value still
			// takes the per-subject lookup.
			if (subjectValue != null) {
				sessionMap = sessionStore.get(new Subject(subjectValue));
			
			} else {
				sessionMap = sessionStore.getAll();
			}
			
		} catch (StoreException e) {
			
			return WebAPIExceptionResponse.forStoreException(e);
		}
	
		// With no matching sessions the result is still 200 with whatever the serializer makes of
		// an empty map, never 404.
		return Response.status(Response.Status.OK).
			entity(JSONSerializers.toJSONObjectString(sessionMap)).
			type(MediaType.APPLICATION_JSON).
			build();
	}
	
	
	/**
	 * Gets a subject session by its subject session identifier (SID).
	 *
	 * @param authzHeader The Authorization header. Must contain a valid
	 * 		      Bearer access token for API authorisation.
	 * @param sidValue    The subject session identifier. Must not be 
	 *                    {@code null}.
	 *
	 * @return <i>200 OK</i> HTTP response with the subject session 
	 *         in JSON format as the application/json entity on success, 
	 *         other response on failure.
	 */
	@Path("/{sid}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(final @HeaderParam("Authorization") String authzHeader,
			    final @PathParam("sid") String sidValue) {
		
		// Check access token
		accessTokenValidator.validateBearerAccessToken(authzHeader);
		
		// The SID is wrapped as given, with no format check here; a malformed value just finds no
		// session.
		SID sid = new SID(sidValue);
		
		SubjectSession session;
		
		try {
			session = sessionStore.get(sid);
			
		} catch (StoreException e) {
			
			return WebAPIExceptionResponse.forStoreException(e);
		}
	
		// A null result covers both an unknown SID and an expired session, and both map to the
		// same 404.
		if (session == null) {
			
			return WebAPIExceptionResponse.forBadSID();
		}
		
		return Response.status(Response.Status.OK).
			entity(session.toJSONObject().toJSONString()).
			type(MediaType.APPLICATION_JSON).
			build();
	}


	/**
	 * Counts all subject sessions. If a <em>subject</em> query parameter 
	 * is specified the sessions will be counted for the matching subject 
	 * only.
	 *
	 * @param authzHeader  The Authorization header. Must contain a valid
	 *                     Bearer access token for API authorisation.
	 * @param subjectValue When not {@code null} count the sessions for
	 *                     the matching subject only.
	 *
	 * @return <i>200 OK</i> HTTP response with the session count as the 
	 *         text/plain entity on success, other response on failure.
	 */
	@Path("/count")
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public Response count(final @HeaderParam("Authorization") String authzHeader,
			      final @QueryParam("subject") String subjectValue) {
		
		// Check access token
		accessTokenValidator.validateBearerAccessToken(authzHeader);
		
		int count;
		
		try {
			// As with listing, only a missing subject parameter counts all sessions; a subject
			// with no sessions counts as 0, not 404.
			if (subjectValue != null) {
				count = sessionStore.countSessions(new Subject(subjectValue));
			
			} else {
				count = sessionStore.countSessions();
			}
		} catch (StoreException e) {
			
			return WebAPIExceptionResponse.forStoreException(e);
		}
				
		return Response.status(Response.Status.OK).
			entity(Integer.toString(count)).
			type(MediaType.TEXT_PLAIN).
			build();
	}


	/**
	 * Gets the distinct subjects of all stored subject sessions.
	 *
	 * @param authzHeader The Authorization header. Must contain a valid
	 * 		      Bearer access token for API authorisation.
	 *
	 * @return <i>200 OK</i> HTTP response with the subjects in JSON 
	 *         format as the application/json entity on success, other 
	 *         response on failure.
	 */
	@Path("/subjects")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSubjects(final @HeaderParam("Authorization") String authzHeader) {
		
		// Check access token
		accessTokenValidator.validateBearerAccessToken(authzHeader);
		
		Set<Subject> subjects;
		
		try {
			subjects = sessionStore.getSubjects();
			
		} catch (StoreException e) {
			
			return WebAPIExceptionResponse.forStoreException(e);
		}
	
		return Response.status(Response.Status.OK).
			entity(JSONSerializers.toJSONArrayString(subjects)).
			type(MediaType.APPLICATION_JSON).
			build();
	}


	/**
	 * Counts all distinct subjects of the stored sessions.
	 *
	 * @param authzHeader  The Authorization header. Must contain a valid
	 *                     Bearer access token for API authorisation.
	 *
	 * @return <i>200 OK</i> HTTP response with the distinct subject count 
	 *         as the text/plain entity on success, other response on 
	 *         failure.
	 */
	@Path("/subjects/count")
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public Response countSubjects(final @HeaderParam("Authorization") String authzHeader) {
		
		// Check access token
		accessTokenValidator.validateBearerAccessToken(authzHeader);
		
		int count;
		
		try {
			count = sessionStore.countSubjects();
			
		} catch (StoreException e) {
			
			return WebAPIExceptionResponse.forStoreException(e);
		}
	
		return Response.status(Response.Status.OK).
			entity(Integer.toString(count)).
			type(MediaType.TEXT_PLAIN).
			build();
	}
	
	
	/**
	 * Updates the subject authentication record of a subject session.
	 *
	 * @param authzHeader  The Authorization header. Must contain a valid
	 *                     Bearer access token for API authorisation.
	 * @param sidValue     The subject session identifier. Must not be 
	 *                     {@code null}.
	 * @param jsonObjectString The JSON object for the subject authentication 
	 *                         to update, as a string. Must not be 
	 *                         {@code null}.
	 *
	 * @return <i>204 No Content</i> HTTP response on success, other 
	 *         response on failure.
	 */
	@Path("/{sid}/subject_auth")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateSubjectAuth(final @HeaderParam("Authorization") String authzHeader,
				   	  final @PathParam("sid") String sidValue,
				   	  final String jsonObjectString) {

		// Check access token
		accessTokenValidator.validateBearerAccessToken(authzHeader);
		
		SubjectAuthentication subjectAuth;
		
		try {
			// The authentication record is parsed before the SID is looked up, so a bad body gives
			// 400 even when the SID is unknown.
			subjectAuth = SubjectAuthentication.parse(jsonObjectString);
			
		} catch (ParseException e) {
			
			return WebAPIExceptionResponse.forBadRequest(e.getMessage());
		}
		
		boolean found;
		
		try {
			found = sessionStore.updateSubjectAuthentication(new SID(sidValue), subjectAuth);
			
		} catch (StoreException e) {
			
			return WebAPIExceptionResponse.forStoreException(e);
		}
		
		// False from the store means no session exists for this SID, reported as 404.
		if (! found) {
			return WebAPIExceptionResponse.forBadSID();
		}
	
		return Response.status(Response.Status.NO_CONTENT
			).build();
	}
	
	
	/**
	 * Updates the data record of a subject session.
	 *
	 * @param authzHeader  The Authorization header. Must contain a valid
	 *                     Bearer access token for API authorisation.
	 * @param sidValue     The subject session identifier. Must not be 
	 *                     {@code null}.
	 * @param jsonObjectString The JSON object with the new data record,
	 *                         as a string. Must not be {@code null}.
	 *
	 * @return <i>204 No Content</i> HTTP response on success, other 
	 *         response on failure.
	 */
	@Path("/{sid}/data")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateData(final @HeaderParam("Authorization") String authzHeader,
				   final @PathParam("sid") String sidValue,
				   final String jsonObjectString) {
	
		// Check access token
		accessTokenValidator.validateBearerAccessToken(authzHeader);
		
		JSONObject jsonObject;
		
		try {
			// Any JSON object is accepted as the data record; only parse errors are rejected.
			jsonObject = JSONObjectUtils.parseJSONObject(jsonObjectString);
			
		} catch (ParseException e) {
			
			return WebAPIExceptionResponse.forBadRequest(e.getMessage());
		}
		
		boolean found;
		
		try {
			found = sessionStore.updateData(new SID(sidValue), jsonObject);
			
		} catch (StoreException e) {
			
			return WebAPIExceptionResponse.forStoreException(e);
		}
		
		if (! found) {
			return WebAPIExceptionResponse.forBadSID();
		}
	
		return Response.status(Response.Status.NO_CONTENT
			).build();
	}
	
	
	/**
	 * Deletes the data record of a subject session.
	 *
	 * @param authzHeader  The Authorization header. Must contain a valid
	 *                     Bearer access token for API authorisation.
	 * @param sidValue     The subject session identifier. Must not be 
	 *                     {@code null}.
	 *
	 * @return <i>204 No Content</i> HTTP response on success, other 
	 *         response on failure.
	 */
	@Path("/{sid}/data")
	@DELETE
	public Response deleteData(final @HeaderParam("Authorization") String authzHeader,
				   final @PathParam("sid") String sidValue) {
	
		// Check access token
		accessTokenValidator.validateBearerAccessToken(authzHeader);
		
		boolean found;
		
		try {
			// Deleting the data is done by updating it to null; the session itself stays in the
			// store.
			found = sessionStore.updateData(new SID(sidValue), null);
			
		} catch (StoreException e) {
			
			return WebAPIExceptionResponse.forStoreException(e);
		}
		
		if (! found) {
			return WebAPIExceptionResponse.forBadSID();
		}
	
		return Response.status(Response.Status.NO_CONTENT
			).build();
	}
	
	
	/**
	 * Removes a session.
	 *
	 * @param authzHeader The Authorization header. Must contain a valid
	 * 		      Bearer access token for API authorisation.
	 * @param sidValue    The subject session identifier. Must not be 
	 *                    {@code null}.
	 *
	 * @return <i>200 OK</i> HTTP response with the removed subject 
	 *         session in JSON format as the application/json entity on 
	 *         success, other response on failure.
	 */
	@Path("/{sid}")
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public Response remove(final @HeaderParam("Authorization") String authzHeader,
			       final @PathParam("sid") String sidValue) {
	
		// Check access token
		accessTokenValidator.validateBearerAccessToken(authzHeader);
		
		SubjectSession session;
		
		try {
			// The removed session is returned so the client gets the final state of what was
			// deleted.
			session = sessionStore.remove(new SID(sidValue));
			
		} catch (StoreException e) {
			
			return WebAPIExceptionResponse.forStoreException(e);
		}	
	
		// Removing an unknown or expired SID gives 404 rather than an empty success.
		if (session == null) {
			return WebAPIExceptionResponse.forBadSID();
		}
		
		return Response.status(Response.Status.OK).
			entity(session.toJSONObject().toJSONString()).
			type(MediaType.APPLICATION_JSON).
			build();
	}
	
	
	/**
	 * Removes all or only the matching session(s).
	 *
	 * @param authzHeader  The Authorization header. Must contain a valid
	 *                     Bearer access token for API authorisation.
	 * @param subjectValue When not {@code null} remove the sessions for
	 *                     the matching subject only.
	 *
	 * @return <i>200 OK</i> HTTP response with the removed subject 
	 *         sessions in JSON format as the application/json entity 
	 *         on success, other response on failure.
	 */
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public Response removeAll(final @HeaderParam("Authorization") String authzHeader,
				  final @QueryParam("subject") String subjectValue) {
	
		// Check access token
		accessTokenValidator.validateBearerAccessToken(authzHeader);
		
		Map<SID,SubjectSession> sessionMap;
		
		try {
			// Without a subject parameter every session in the store is removed; the response
			// lists all removed sessions.
			if (subjectValue != null) {
				sessionMap = sessionStore.remove(new Subject(subjectValue));
			} else {
				sessionMap = sessionStore.removeAll();
			}
			
		} catch (StoreException e) {
			
			return WebAPIExceptionResponse.forStoreException(e);
		}
		
		return Response.status(Response.Status.OK).
			entity(JSONSerializers.toJSONObjectString(sessionMap)).
			type(MediaType.APPLICATION_JSON).
			build();
	}
}
