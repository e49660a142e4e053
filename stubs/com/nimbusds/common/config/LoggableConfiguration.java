/* Stand-in for the maker's LoggableConfiguration: a configuration that can log itself (not the real library). */
package com.nimbusds.common.config;


/**
 * A configuration that can log its settings.
 */
public interface LoggableConfiguration {


	/**
	 * Logs the configuration settings.
	 */
	void log();
}
