/* Stand-in for the maker's CachingJWKSetLoader: loads a tenant's JSON Web Key set file and caches it in the tenant context (not the real library). */
package com.nimbusds.tenants.manager.utils;


import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.tenants.manager.TenantContext;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;


/**
 * Loads the OpenID provider JSON Web Key (JWK) set of a tenant. The tenant
 * property {@code op.jwkSetFile} names a classpath resource, from the
 * root, e.g. {@code /jwkSet.json}. The loaded set is cached in the tenant context.
 */
public final class CachingJWKSetLoader {


	/**
	 * The tenant context attribute with the cached JWK set.
	 */
	private static final String CACHE_ATTRIBUTE_NAME = CachingJWKSetLoader.class.getName() + ".opJWKSet";


	/**
	 * The tenant property with the JWK set file.
	 */
	private static final String FILE_PROPERTY_NAME = "op.jwkSetFile";


	/**
	 * Loads the OpenID provider JWK set of the specified tenant, from the
	 * tenant context cache if there.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The JWK set.
	 *
	 * @throws JOSEException If the file property or resource is missing,
	 *                       or the file is not a valid JWK set.
	 */
	public static JWKSet loadForOP(final TenantContext tenantCtx)
		throws JOSEException {

		JWKSet cached = tenantCtx.getAttribute(CACHE_ATTRIBUTE_NAME, JWKSet.class);

		if (cached != null) {
			return cached;
		}

		String file = tenantCtx.getTenantProperties().getProperty(FILE_PROPERTY_NAME);

		if (file == null || file.trim().isEmpty()) {
			throw new JOSEException("Missing tenant property " + FILE_PROPERTY_NAME);
		}

		// A classpath resource path, from the root
		file = file.trim().startsWith("/") ? file.trim() : "/" + file.trim();

		final String json;
		try (InputStream is = CachingJWKSetLoader.class.getResourceAsStream(file)) {

			if (is == null) {
				throw new JOSEException("JWK set file not found: " + file);
			}

			json = new String(is.readAllBytes(), StandardCharsets.UTF_8);

		} catch (IOException e) {
			throw new JOSEException("Couldn't read JWK set file " + file + ": " + e.getMessage());
		}

		final JWKSet jwkSet;
		try {
			jwkSet = JWKSet.parse(json);
		} catch (ParseException e) {
			throw new JOSEException("Invalid JWK set file " + file + ": " + e.getMessage());
		}

		tenantCtx.setAttribute(CACHE_ATTRIBUTE_NAME, jwkSet);

		return jwkSet;
	}


	/**
	 * Prevents instantiation.
	 */
	private CachingJWKSetLoader() {
	}
}
