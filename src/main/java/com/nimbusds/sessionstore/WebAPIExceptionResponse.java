package com.nimbusds.sessionstore;

import com.nimbusds.common.store.StoreException;
import com.sun.jersey.core.header.OutBoundHeaders;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

/**
 * HTTP response indicating an exception. 
 */
@Immutable
public final class WebAPIExceptionResponse extends Response {


	/**
	 * Returns a HTTP 400 Bad Request response for an invalid request.
	 *
	 * @param message The error description.
	 *
	 * @return HTTP 400 Bad Request response.
	 */
	public static WebAPIExceptionResponse forBadRequest(final String message) {
	
		// Every error body has an "error" code and an "error_description" text, so clients can
		// branch on the code alone.
		JSONObject o = new JSONObject();
		o.put("error", "invalid_request");
		o.put("error_description", "Bad request: " + message);
		return new WebAPIExceptionResponse(Response.Status.BAD_REQUEST.getStatusCode(), o);
	}
	
	
	/**
	 * Returns a HTTP 404 Not Found response for a bad SID.
	 *
	 * @return HTTP 404 Not Found response.
	 */
	public static WebAPIExceptionResponse forBadSID() {

		JSONObject o = new JSONObject();
		o.put("error", "invalid_session_id");
		o.put("error_description", "Not found: Invalid SID or expired session");
		return new WebAPIExceptionResponse(Response.Status.NOT_FOUND.getStatusCode(), o);
	}


	/**
	 * Returns a HTTP 409 Conflict response for a session quota exception.
	 *
	 * @param e The session quota exception.
	 *
	 * @return HTTP 409 Conflict response.
	 */
	public static WebAPIExceptionResponse forSessionQuotaException(final SessionQuotaException e) {

		JSONObject o = new JSONObject();
		o.put("error", "exhausted_session_quota");
		o.put("error_description", "Over session quota: " + e.getMessage());
		return new WebAPIExceptionResponse(Response.Status.CONFLICT.getStatusCode(), o);
	}


	/**
	 * Returns a HTTP 500 Server Error response for a store exception.
	 *
	 * @param e The store exception.
	 *
	 * @return HTTP 500 Server Error response.
	 */
	public static WebAPIExceptionResponse forStoreException(final StoreException e) {

		JSONObject o = new JSONObject();
		o.put("error", "server_error");
		o.put("error_description", "Internal server error: " + e.getMessage());

		// Each stack frame becomes one string in a JSON array, in the order the exception reports
		// them, with the top frame first.
		List<String> stackMessages = new ArrayList<String>();

		for (StackTraceElement el: e.getStackTrace()) {
			stackMessages.add(el.toString());
		}

		o.put("stack", stackMessages);

		o.put("note", "See the server logs for additional details");

		return new WebAPIExceptionResponse(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), o);
	}


	/**
	 * The HTTP status code.
	 */
	private final int statusCode;


	/**
	 * The JSON error message as an entity.
	 */
	private final String entity;


	/**
	 * Creates a new exception response.
	 *
	 * @param statusCode The HTTP status code to return.
	 * @param jsonObject The JSON object as the response entity.
	 */
	private WebAPIExceptionResponse(final int statusCode, final JSONObject jsonObject) {

		this.statusCode = statusCode;
		// The JSON is serialized once here, so later reads of the entity all return the same
		// string.
		this.entity = jsonObject.toJSONString();
	}


	/**
	 * The entity is always the JSON string built in the constructor.
	 */
	@Override
	public Object getEntity() {

		return entity;
	}

	
	@Override
	public int getStatus() { 

		return statusCode;
	}

	
	@Override
	public MultivaluedMap<String, Object> getMetadata() {

		// A new header map is built on each call, so callers can't change headers shared with
		// other responses.
		MultivaluedMap<String, Object> headers = new OutBoundHeaders();
		// Content-Type is always application/json, whatever the resource method's Produces value
		// says, so text/plain endpoints still send their errors as JSON.
		headers.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_TYPE);
		return headers;
	}
}
