package com.nimbusds.sessionstore;

import javax.ws.rs.core.Response;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

/**
 * Web API error responses. These are mainly used in case of an internal
 * or client error.
 */
@Immutable
public final class WebAPIErrorResponse {


	/**
	 * Invalid SID error response (error code 404).
	 */
	private static final String INVALID_SID;


	/**
	 * Server internal error response (error code 500).
	 */
	private static final String SERVER_ERROR;


	static {
		// These two bodies never vary, so they are serialised once and every response shares the
		// same string.
		JSONObject o = new JSONObject();
		o.put("error", "invalid_session_id");
		// A single message covers both unknown and expired sessions, since the caller cannot tell
		// them apart.
		o.put("error_description", "Not found: Invalid SID or expired session");
		INVALID_SID = o.toJSONString();

		o = new JSONObject();
		o.put("error", "server_error");
		o.put("error_description", "Internal server error: Check the logs for details");
		SERVER_ERROR = o.toJSONString();
	}


	/**
	 * Creates a bad request error response (error code 400).
	 *
	 * @param msg A detailed error message. Must not be {@code null}.
	 *
	 * @return The bad request error response.
	 */
	public static Response badRequest(final String msg) {

		JSONObject o = new JSONObject();
		o.put("error", "invalid_request");
		// The caller's message is appended to a fixed prefix. A null msg would produce the text
		// "null".
		o.put("error_description", "Bad request: " + msg);
		// A new Response is built on every call. Only the entity string is shared.
		return Response
			.status(Response.Status.BAD_REQUEST)
			.type("application/json")
			.entity(o.toJSONString())
			.build();
	}


	/**
	 * Creates an invalid session ID error response (error code 404).
	 *
	 * @return The invalid SID error response.
	 */
	public static Response invalidSID() {

		return Response
			.status(Response.Status.NOT_FOUND)
			.type("application/json")
			.entity(INVALID_SID)
			.build();
	}


	/**
	 * Creates an exhausted session quota error response (error code
	 * 409).
	 *
	 * @param e The session quota exception. Must not be {@code null}.
	 *
	 * @return The session quota error response.
	 */
	public static Response exhaustedSessionQuota(final SessionQuotaException e) {

		JSONObject o = new JSONObject();
		o.put("error", "exhausted_session_quota");
		// The quota exception's message is passed through to the client in the description, and
		// the status is 409 Conflict.
		o.put("error_description", "Over session quota: " + e.getMessage());
		return Response
			.status(Response.Status.CONFLICT)
			.type("application/json")
			.entity(o.toJSONString())
			.build();
	}


	/**
	 * Creates an internal server error response (error code 500).
	 *
	 * @return The server error response.
	 */
	public static Response serverError() {

		return Response
			.status(Response.Status.INTERNAL_SERVER_ERROR)
			.type("application/json")
			.entity(SERVER_ERROR)
			.build();
	}


	/**
	 * Prevents instantiation.
	 */
	private WebAPIErrorResponse() {

	}
}
