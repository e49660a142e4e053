package com.nimbusds.sessionstore.rest;

import com.nimbusds.sessionstore.SessionQuotaException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

/**
 * Web API error response.
 */
@Immutable
public final class WebAPIErrorResponse {


	/**
	 * The invalid SID response (404 NOT FOUND).
	 */
	private static final String INVALID_SID;


	/**
	 * The SID collision response (409 CONFLICT).
	 */
	private static final String SID_COLLISION;


	/**
	 * The server error response (500 INTERNAL SERVER ERROR).
	 */
	private static final String SERVER_ERROR;


	static {
		// The fixed bodies are serialised once, at class load, and reused by every call. Only
		// badRequest and exhaustedSessionQuota build a body per call, because they include a
		// message.
		JSONObject o = new JSONObject();
		o.put("error", "invalid_session_id");
		o.put("error_description", "Not found: Invalid SID or expired session");
		INVALID_SID = o.toJSONString();

		o = new JSONObject();
		o.put("error", "session_id_collision");
		o.put("error_description", "Couldn't add session: SID collision, try another one");
		SID_COLLISION = o.toJSONString();

		o = new JSONObject();
		o.put("error", "server_error");
		o.put("error_description", "Internal server error: Check the logs for details");
		SERVER_ERROR = o.toJSONString();
	}


	/**
	 * Generates a 400 BAD REQUEST response.
	 *
	 * @param message The error message.
	 *
	 * @return The response.
	 */
	public static Response badRequest(final String message) {

		JSONObject o = new JSONObject();
		o.put("error", "invalid_request");
		// String concatenation turns a null message into "Bad request: null".
		o.put("error_description", "Bad request: " + message);

		return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON).entity(o.toJSONString()).build();
	}


	/**
	 * Generates a 404 NOT FOUND response upon an invalid SID.
	 *
	 * @return The response.
	 */
	public static Response invalidSID() {
		return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON).entity(INVALID_SID).build();
	}


	/**
	 * Generates a 409 CONFLICT response when the SID collides with an
	 * existing one.
	 *
	 * @return The response.
	 */
	public static Response sidCollision() {
		// Both a SID collision and an exhausted quota return 409. Clients tell them apart by the
		// "error" code.
		return Response.status(Response.Status.CONFLICT).type(MediaType.APPLICATION_JSON).entity(SID_COLLISION).build();
	}


	/**
	 * Generates a 409 CONFLICT response when the session quota has been
	 * exhausted.
	 *
	 * @param e The session quota exception.
	 *
	 * @return The response.
	 */
	public static Response exhaustedSessionQuota(final SessionQuotaException e) {

		JSONObject o = new JSONObject();
		o.put("error", "exhausted_session_quota");
		// A null exception message appears as "Over session quota: null".
		o.put("error_description", "Over session quota: " + e.getMessage());

		return Response.status(Response.Status.CONFLICT).type(MediaType.APPLICATION_JSON).entity(o.toJSONString()).build();
	}


	/**
	 * Generates a 500 INTERNAL SERVER ERROR response.
	 *
	 * @return The response.
	 */
	public static Response serverError() {
		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).entity(SERVER_ERROR).build();
	}


	/**
	 * Prevents public instantiation.
	 */
	private WebAPIErrorResponse() {}
}
