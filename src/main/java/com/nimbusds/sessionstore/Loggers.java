package com.nimbusds.sessionstore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Session store loggers.
 */
public final class Loggers {


	/**
	 * The main session store logger.
	 */
	public static final Logger MAIN_LOG = LogManager.getLogger("MAIN");


	/**
	 * The subject session logger.
	 */
	public static final Logger SESSION_LOG = LogManager.getLogger("SESSION-STORE");
}
