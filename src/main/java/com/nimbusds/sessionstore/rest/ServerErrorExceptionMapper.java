package com.nimbusds.sessionstore.rest;

import com.nimbusds.sessionstore.impl.Loggers;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

/**
 * The ultimate RESTful session store service exception mapper.
 *
 * <p>Captures any exception not treated by the remaining mappers and responds
 * with HTTP 500 Server Error.
 */
public class ServerErrorExceptionMapper implements ExceptionMapper<Exception> {

	
	@Override
	public Response toResponse(final Exception e) {

		// Logs the message and stack trace under code SS0402. The exception is not passed into the
		// response.
		Loggers.SESSION_LOG.error("[SS0402] {}", e.getMessage(), e);

		return WebAPIErrorResponse.serverError();
	}
}
