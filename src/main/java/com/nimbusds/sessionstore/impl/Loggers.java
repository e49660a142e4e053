package com.nimbusds.sessionstore.impl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Log4j2 loggers.
 */
public final class Loggers {
	

	/**
	 * The main logger.
	 */
	public static final Logger MAIN_LOG = LogManager.getLogger("MAIN");

	
	/**
	 * The session store logger.
	 */
	public static final Logger SESSION_LOG = LogManager.getLogger("SESSION-STORE");
}
