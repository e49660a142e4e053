package com.nimbusds.sessionstore;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.nimbusds.sessionstore.impl.Loggers;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.Properties;

import net.jcip.annotations.Immutable;

/**
 * Tenant-specific configuration for the session store service.
 */
@Immutable
public final class TenantConfiguration implements LoggableConfiguration {
	
	
	/**
	 * The property prefix.
	 */
	public static final String PREFIX = "sessionStore.";
	
	
	/**
	 * The maximum session lifetime (in minutes).
	 */
	public final int maxLifetime;
	
	
	/**
	 * The default value for the {@link #maxLifetime} parameter.
	 */
	public static final int DEFAULT_MAX_LIFETIME = 259200;
	
	
	/**
	 * The authentication lifetime (in minutes).
	 */
	public final int authLifetime;
	
	
	/**
	 * The default value for the {@link #authLifetime} parameter.
	 */
	public static final int DEFAULT_AUTH_LIFETIME = 43200;
	
	
	/**
	 * The maximum idle time (in minutes).
	 */
	public final int maxIdleTime;
	
	
	/**
	 * The default value for the {@link #maxIdleTime} parameter.
	 */
	public static final int DEFAULT_MAX_IDLE_TIME = 14400;
	
	
	/**
	 * The session quota per subject for web and native apps. This does not
	 * include native IdP apps, for which separate quotas are defined.
	 */
	public final int quotaPerSubject;
	
	
	/**
	 * The maximum value for the {@link #quotaPerSubject} parameter.
	 */
	public static final int MAX_QUOTA_PER_SUBJECT = 25;
	
	
	/**
	 * The default value for the {@link #quotaPerSubject} parameter.
	 */
	public static final int DEFAULT_QUOTA_PER_SUBJECT = 5;


	/**
	 * The native IdP app session quota per subject.
	 */
	public final int nativeIdPAppQuotaPerSubject;


	/**
	 * The maximum value for the
	 * {@link #nativeIdPAppQuotaPerSubject} parameter.
	 */
	public static final int MAX_NATIVE_IDP_APP_QUOTA_PER_SUBJECT = 5;


	/**
	 * The default value for the {@link #nativeIdPAppQuotaPerSubject}
	 * parameter.
	 */
	public static final int DEFAULT_NATIVE_IDP_APP_QUOTA_PER_SUBJECT = 1;

	
	/**
	 * The policy to apply on session quota exhaustion.
	 */
	public final SessionQuotaExhaustionPolicy onQuotaExhaustion;
	
	
	/**
	 * The default value for the {@link #onQuotaExhaustion} parameter.
	 */
	public static final SessionQuotaExhaustionPolicy DEFAULT_ON_QUOTA_EXHAUSTION = SessionQuotaExhaustionPolicy.CLOSE_OLD_SESSION;
	
	
	/**
	 * The SHA-256 hash of the API access token, {@code null} if the
	 * API is disabled.
	 */
	public final SHA256BasedAccessTokenValidator apiAccessTokenSHA256;
	
	
	/**
	 * {@code true} if legacy session IDs (without appended HMAC) are
	 * accepted.
	 */
	public final boolean acceptLegacySIDs;
	
	
	/**
	 * Parses the tenant-specific configuration from the specified
	 * properties. Values of missing properties are set to defaults.
	 *
	 * @param props The properties.
	 *
	 * @throws ConfigurationException On an invalid properties format.
	 */
	public TenantConfiguration(final Properties props)
		throws ConfigurationException {
		
		// Treat secondaryAPIAccessTokenSHA256 properties as SHA256BasedAccessTokenValidator props
		String secondaryTokenHash = props.getProperty(PREFIX + "secondaryAPIAccessTokenSHA256");
		// A non-blank secondary token hash is copied in as an extra apiAccessTokenSHA256.*
		// property. This step must run before the PropertyRetriever is created so the validator
		// can see it. Note that it writes into the caller's Properties object.
		if (secondaryTokenHash != null && ! secondaryTokenHash.trim().isEmpty()) {
			props.setProperty(PREFIX + "apiAccessTokenSHA256.xxx", secondaryTokenHash);
		}
		
		PropertyRetriever pr = new PropertyRetriever(props);
		
		try {
			maxLifetime = pr.getOptInt(PREFIX + "maxLifetime", DEFAULT_MAX_LIFETIME);
			// Zero is rejected here because in SubjectSession zero means "use the tenant default".
			// A tenant default of zero would have no meaning. Negative values are allowed and are
			// logged as indefinite.
			if (maxLifetime == 0) {
				throw new PropertyParseException(
					"The maximum lifetime must not be zero",
					PREFIX + "maxLifetime");
			}
			
			authLifetime = pr.getOptInt(PREFIX + "authLifetime", DEFAULT_AUTH_LIFETIME);
			if (authLifetime == 0) {
				throw new PropertyParseException(
					"The authentication lifetime must not be zero",
					PREFIX + "authLifetime");
			}
			
			maxIdleTime = pr.getOptInt(PREFIX + "maxIdleTime", DEFAULT_MAX_IDLE_TIME);
			if (maxIdleTime == 0) {
				throw new PropertyParseException(
					"The maximum idle time must not be zero",
					PREFIX + "maxIdleTime");
			}
			
			quotaPerSubject = pr.getOptInt(PREFIX + "quotaPerSubject", DEFAULT_QUOTA_PER_SUBJECT);
			// The valid range is 1 to MAX_QUOTA_PER_SUBJECT inclusive. A value equal to the
			// maximum passes, despite what the message says.
			if (quotaPerSubject <= 0) {
				throw new PropertyParseException(
					"The session quota must be a positive integer",
					PREFIX + "quotaPerSubject",
					Integer.toString(quotaPerSubject));
			}
			if (quotaPerSubject > MAX_QUOTA_PER_SUBJECT) {
				throw new PropertyParseException(
					"The session quota must be less than " + MAX_QUOTA_PER_SUBJECT,
					PREFIX + "quotaPerSubject",
					Integer.toString(quotaPerSubject));
			}

			nativeIdPAppQuotaPerSubject = pr.getOptInt(PREFIX + "nativeIdPAppQuotaPerSubject", DEFAULT_NATIVE_IDP_APP_QUOTA_PER_SUBJECT);
			// Unlike the web quota, zero is allowed here. The valid range is 0 to
			// MAX_NATIVE_IDP_APP_QUOTA_PER_SUBJECT inclusive.
			if (nativeIdPAppQuotaPerSubject < 0) {
				throw new PropertyParseException(
					"The native IdP app session quota must be zero or a positive integer",
					PREFIX + "nativeIdPAppQuotaPerSubject",
					Integer.toString(nativeIdPAppQuotaPerSubject));
			}
			if (nativeIdPAppQuotaPerSubject > MAX_NATIVE_IDP_APP_QUOTA_PER_SUBJECT) {
				throw new PropertyParseException(
					"The native IdP app session quota must be less than " + MAX_NATIVE_IDP_APP_QUOTA_PER_SUBJECT,
					PREFIX + "nativeIdPAppQuotaPerSubject",
					Integer.toString(nativeIdPAppQuotaPerSubject));
			}

			onQuotaExhaustion = pr.getOptEnum(PREFIX + "onQuotaExhaustion", SessionQuotaExhaustionPolicy.class, DEFAULT_ON_QUOTA_EXHAUSTION);
			
			apiAccessTokenSHA256 = SHA256BasedAccessTokenValidator.from(
				pr,
				PREFIX + "apiAccessTokenSHA256",
				false,
				PREFIX + "apiAccessTokenSHA256.");
			
			// The plain-text token property is no longer accepted. Its presence fails
			// configuration rather than being silently ignored. This ConfigurationException is not
			// wrapped by the catch below.
			String apiAccessToken = pr.getOptString(PREFIX + "apiAccessToken", null);
			if (apiAccessToken != null) {
				throw new ConfigurationException("Configuration property " + PREFIX + "apiAccessToken no longer supported, use " + PREFIX + "apiAccessTokenSHA256 instead");
			}
			
			acceptLegacySIDs = pr.getOptBoolean(PREFIX + "acceptLegacySIDs", false);
			
		} catch (PropertyParseException e) {
			// The property key is appended so an operator can find the bad setting.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}
	
	
	@Override
	public void log() {
		
		// Zero cannot reach this point because it is rejected during parsing. Any value that is
		// not positive is therefore negative and is logged as indefinite.
		if (maxLifetime > 0) {
			Loggers.MAIN_LOG.info("[SS0100] Default max subject session lifetime: {} minutes", maxLifetime);
		} else {
			Loggers.MAIN_LOG.info("[SS0101] Default max subject session lifetime: indefinite");
		}
		
		if (authLifetime > 0) {
			Loggers.MAIN_LOG.info("[SS0102] Default subject authentication lifetime: {} minutes", authLifetime);
		} else {
			Loggers.MAIN_LOG.info("[SS0103] Default subject authentication lifetime: indefinite");
		}
		
		if (maxIdleTime > 0) {
			Loggers.MAIN_LOG.info("[SS0104] Default max idle subject session time: {} minutes", maxIdleTime);
		} else {
			Loggers.MAIN_LOG.info("[SS0105] Default max idle subject session time: indefinite");
		}
		
		Loggers.MAIN_LOG.info("[SS0106] Web and native client group session quota per subject: {}", quotaPerSubject);
		Loggers.MAIN_LOG.info("[SS0111] Native IdP app session quota per subject: {}", nativeIdPAppQuotaPerSubject);

		Loggers.MAIN_LOG.info("[SS0107] Policy on subject session quota exhaustion: {}", onQuotaExhaustion);

		Loggers.MAIN_LOG.info("[SS0109] Session store API access token configured / API enabled: {}", apiAccessTokenSHA256 != null);
		if (apiAccessTokenSHA256 != null) {
			// The count excludes the primary token. For example, one primary token plus one
			// secondary token logs 1.
			Loggers.MAIN_LOG.info("[SS0112] Additional session store API access tokens: {}", apiAccessTokenSHA256.getNumberConfiguredTokens() - 1 /* first is primary */);
		}
		
		Loggers.MAIN_LOG.info("[SS0110] Accepts legacy SIDs (without appended HMAC): {}", acceptLegacySIDs);
	}
	
	
	/**
	 * Stores the tenant-specific configuration into the specified tenant
	 * context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {
		
		tenantCtx.setAttribute(TenantConfiguration.class.getName(), this);
	}
	
	
	/**
	 * Gets the cached tenant-specific configuration from the specified
	 * tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The cached tenant-specific configuration, {@code null} if
	 *         none was found.
	 */
	public static TenantConfiguration getCachedFrom(final TenantContext tenantCtx) {
		
		return tenantCtx.getAttribute(TenantConfiguration.class.getName(), TenantConfiguration.class);
	}

	
	/**
	 * Returns the tenant-specific configuration from the specified tenant
	 * context. The configuration is created if needed, and cached in the
	 * tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The tenant session configuration.
	 *
	 * @throws ConfigurationException On an invalid configuration parameter.
	 */
	public static TenantConfiguration from(final TenantContext tenantCtx)
		throws ConfigurationException {
		
		TenantConfiguration config;
		
		config = getCachedFrom(tenantCtx);
		
		// The check and the caching are not atomic. Concurrent first calls may each parse and
		// cache their own instance, and the last one to cache wins. This is harmless because the
		// class is immutable.
		if (config != null) {
			// return cached
			return config;
		}
		
		// create from tenant properties
		config = new TenantConfiguration(tenantCtx.getTenantProperties());
		
		// cache
		config.cacheInto(tenantCtx);
		
		return config;
	}
}
