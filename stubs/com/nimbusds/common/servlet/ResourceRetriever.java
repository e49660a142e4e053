/* Stand-in for the maker's ResourceRetriever: loads a properties file named by a servlet context parameter (not the real library). */
package com.nimbusds.common.servlet;


import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.apache.logging.log4j.Logger;


/**
 * Loads a properties file from the web application. A servlet context
 * init parameter names its resource path, e.g.
 * {@code /WEB-INF/sessionStore.properties}.
 */
public final class ResourceRetriever {


	/**
	 * Loads the properties file named by the specified servlet context
	 * parameter, logging its path.
	 *
	 * @param servletCtx   The servlet context. Must not be {@code null}.
	 * @param ctxParamName The name of the servlet context parameter with
	 *                     the resource path. Must not be {@code null}.
	 * @param log          The logger. Must not be {@code null}.
	 *
	 * @return The properties.
	 *
	 * @throws IOException If the parameter or the resource is missing, or
	 *                     the file couldn't be read.
	 */
	public static Properties getProperties(final ServletContext servletCtx,
					       final String ctxParamName,
					       final Logger log)
		throws IOException {

		return getProperties(servletCtx, ctxParamName, false, log);
	}


	/**
	 * Loads the properties file named by the specified servlet context
	 * parameter.
	 *
	 * @param servletCtx   The servlet context. Must not be {@code null}.
	 * @param ctxParamName The name of the servlet context parameter with
	 *                     the resource path. Must not be {@code null}.
	 * @param quiet        {@code true} to not log the path of the loaded
	 *                     file.
	 * @param log          The logger. Must not be {@code null}.
	 *
	 * @return The properties.
	 *
	 * @throws IOException If the parameter or the resource is missing, or
	 *                     the file couldn't be read.
	 */
	public static Properties getProperties(final ServletContext servletCtx,
					       final String ctxParamName,
					       final boolean quiet,
					       final Logger log)
		throws IOException {

		String path = servletCtx.getInitParameter(ctxParamName);

		if (path == null || path.trim().isEmpty()) {
			throw new IOException("Missing servlet context parameter " + ctxParamName);
		}

		path = path.trim();

		Properties props = new Properties();

		try (InputStream is = servletCtx.getResourceAsStream(path)) {

			if (is == null) {
				throw new IOException("Couldn't find file " + path + " named by servlet context parameter " + ctxParamName);
			}

			props.load(is);
		}

		if (! quiet) {
			log.info("Loaded configuration file {}", path);
		}

		return props;
	}


	/**
	 * Prevents instantiation.
	 */
	private ResourceRetriever() {
	}
}
