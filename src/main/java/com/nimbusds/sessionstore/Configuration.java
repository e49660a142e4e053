package com.nimbusds.sessionstore;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.sessionstore.impl.Loggers;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;

/**
 * Session store configuration.
 */
@Immutable
public final class Configuration implements LoggableConfiguration {
	
	
	/**
	 * The property prefix.
	 */
	public static final String PREFIX = "sessionStore.";
	
	
	/**
	 * Max session time in minutes, negative for indefinite (must not be
	 * zero).
	 */
	public final int maxLifetime;
	
	
	/**
	 * Max session authentication time in minutes, negative for
	 * indefinite (must not be zero).
	 */
	public final int authLifetime;
	
	
	/**
	 * Max idle session time in minutes, negative for indefinite (must not
	 * be zero).
	 */
	public final int maxIdleTime;
	
	
	/**
	 * The per subject session quota (required, at least 1).
	 */
	public final int quotaPerSubject;
	
	
	/**
	 * The session quota exhaustion policy (required).
	 */
	public final SessionQuotaExhaustionPolicy onQuotaExhaustion;
		
	
	/**
	 * Access token to enable the web API, {@code null} if not defined.
	 */
	public final BearerAccessToken apiAccessToken;
	
	
	/**
	 * If {@code true} the session store accepts legacy SID values without
	 * an appended HMAC value.
	 */
	public final boolean acceptLegacySIDs;
	
	
	/**
	 * Central constructor.
	 *
	 * @param props The properties to use. Must be properly defined
	 *              and environment-specific.
	 */
	public Configuration(final Properties props) {
		
		// Every property below is read inside one try block, so the first parse or range failure
		// stops construction and no partly set configuration escapes.
		final PropertyRetriever pr = new PropertyRetriever(props);
		
		
		try {
			maxLifetime = pr.getInt(PREFIX + "maxLifetime");
			
			// Zero is rejected because a zero limit would end a session at once; any negative
			// value means indefinite, so -1 and -500 behave the same.
			if (maxLifetime == 0) {
				throw new PropertyParseException("The maximum lifetime must not be zero", PREFIX + "maxLifetime");
			}
			
			authLifetime = pr.getInt(PREFIX + "authLifetime");
			
			if (authLifetime == 0) {
				throw new PropertyParseException("The authentication lifetime must not be zero", PREFIX + "authLifetime");
			}
			
			maxIdleTime = pr.getInt(PREFIX + "maxIdleTime");
			
			if (maxIdleTime == 0) {
				throw new PropertyParseException("The maximum idle time must not be zero", PREFIX + "maxIdleTime");
			}
			
			// Unlike the time limits, the quota has no indefinite setting: zero and negative
			// values are both rejected, so the smallest allowed quota is 1.
			quotaPerSubject = pr.getInt(PREFIX + "quotaPerSubject");
			
			if (quotaPerSubject <= 0) {
				throw new PropertyParseException("The session quota must be greater than zero", PREFIX + "quotaPerSubject", Integer.toString(quotaPerSubject));
			}
			
			onQuotaExhaustion = pr.getEnum(PREFIX + "onQuotaExhaustion", SessionQuotaExhaustionPolicy.class);
			
			String accessTokenValue = pr.getOptString(PREFIX + "apiAccessToken", null);
			// A value shorter than 32 characters is refused, while a missing value leaves the web
			// API token null.
			if (accessTokenValue != null && accessTokenValue.length() < 32) {
				throw new PropertyParseException("The access token must be at least 32 characters long", PREFIX + "apiAccessToken");
			}
			
			if (accessTokenValue != null) {
				apiAccessToken = new BearerAccessToken(accessTokenValue);
			} else {
				apiAccessToken = null;
			}
			
			// Defaults to false, so without this property only SIDs that carry an appended HMAC
			// are accepted.
			acceptLegacySIDs = pr.getOptBoolean(PREFIX + "acceptLegacySIDs", false);
			
		} catch (PropertyParseException e) {
			// Each PropertyParseException becomes a ConfigurationException whose message ends with
			// the offending property key, e.g. "...: Property: sessionStore.maxIdleTime".
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey());
		}
	}
	
	
	@Override
	public void log() {
		
		// Only positive values are logged in minutes; the zero check in the constructor means the
		// other branch always stands for a negative, indefinite setting.
		if (maxLifetime > 0) {
			Loggers.MAIN_LOG.info("[SS0100] Max subject session lifetime: {} minutes", maxLifetime);
		} else {
			Loggers.MAIN_LOG.info("[SS0101] Max subject session lifetime: indefinite");
		}
		
		if (authLifetime > 0) {
			Loggers.MAIN_LOG.info("[SS0102] Max subject authentication lifetime: {} minutes", authLifetime);
		} else {
			Loggers.MAIN_LOG.info("[SS0103] Max subject authentication lifetime: indefinite");
		}
		
		if (maxIdleTime > 0) {
			Loggers.MAIN_LOG.info("[SS0104] Max idle subject session time: {} minutes", maxIdleTime);
		} else {
			Loggers.MAIN_LOG.info("[SS0105] Max idle subject session time: indefinite");
		}
		
		Loggers.MAIN_LOG.info("[SS0106] Session quota per subject: {}", quotaPerSubject);
		
		Loggers.MAIN_LOG.info("[SS0107] Policy on subject session quota exhaustion: {}", onQuotaExhaustion);
		
		// Only whether a token is set is logged, never the token value itself.
		Loggers.MAIN_LOG.info("[SS0109] Access token defined (enables web API): {}", (apiAccessToken != null));
		
		Loggers.MAIN_LOG.info("[SS0110] Accepts legacy SIDs (without appended HMAC): {}", acceptLegacySIDs);
	}
}
