package com.nimbusds.sessionstore;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.sessionstore.impl.Loggers;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;

/**
 * Internal configuration.
 */
@Immutable
public final class InternalConfiguration
        implements LoggableConfiguration {


	/**
	 * The property prefix.
	 */
	public static final String PREFIX = "sessionStore.internal.";
	
	
	/**
	 * The orphaned subject key purge interval, seconds.
	 */
	public final int subjectIndexPurgeInterval;


	/**
	 * Creates a new internal configuration using the specified
	 * properties.
	 *
	 * @param props A properties instance. Must not be {@code null}.
	 */
	public InternalConfiguration(final Properties props) {

		PropertyRetriever pr = new PropertyRetriever(props);

		try {
			// Defaults to zero when the property is not set; a value that is not an integer raises
			// PropertyParseException.
			subjectIndexPurgeInterval = pr.getOptInt(PREFIX + "subjectIndexPurgeInterval", 0);
		} catch (PropertyParseException e) {
			// Rethrown as a configuration error with the offending property key appended, so the
			// message names the property at fault.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {

		Loggers.MAIN_LOG.info("[SS0120] Orphaned subject key purge interval: {}s", subjectIndexPurgeInterval);
	}
}
