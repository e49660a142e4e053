package com.nimbusds.sessionstore.impl.id;

import com.nimbusds.common.id.AbstractIdentifierWithHMACGenerator;
import com.nimbusds.common.id.IdentifierWithHMAC;
import com.nimbusds.common.id.SID;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.sessionstore.impl.HMACKeyLoader;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.utils.CachingJWKSetLoader;

import java.security.SecureRandom;

import javax.crypto.SecretKey;

import net.jcip.annotations.ThreadSafe;

/**
 * Session ID (SID) generator. Generates a secure cryptographically random
 * 128-bit Base64URL-encoded server / OP secret (first part), Base64URL-encoded
 * HMAC (second part) value; the two parts are separated by a period. If the
 * HMAC is verified the session was issued by this SID generator for the
 * configured key.
 */
@ThreadSafe
public class SIDGenerator extends AbstractIdentifierWithHMACGenerator<SID> {


	/**
	 * Secure random number generator.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();


	/**
	 * Generates a new session ID value (server secret).
	 *
	 * @return The ID value.
	 */
	public static Base64URL generateValue() {

		// Generate 128 bits (16 bytes) of secure cryptographically random payload
		byte[] idBytes = new byte[16];
		// Sixteen random bytes encode to a 22-character Base64URL value, since 128 bits need 22
		// six-bit characters.
		SECURE_RANDOM.nextBytes(idBytes);

		return Base64URL.encode(idBytes);
	}


	/**
	 * Extract the constituent session key (part 1) from the specified
	 * session ID.
	 *
	 * @param sid The session ID, with the HMAC appended after a period.
	 *            Must not be {@code null}.
	 *
	 * @return The session key.
	 */
	public static Base64URL extractSIDKey(final SID sid) {
		// The period is escaped because split takes a regex, where "." matches any character.
		// Index 0 is the text before the first period, or the whole string if there is no period.
		return new Base64URL(sid.toString().split("\\.")[0]);
	}


	/**
	 * Creates a new session ID (SID) generator.
	 *
	 * @param hmacKey The secret key to use for the HMAC. Must not be
	 *                {@code null}.
	 */
	public SIDGenerator(final SecretKey hmacKey) {
		super(hmacKey);
	}


	@Override
	public SID generate() {
		return new SID(new IdentifierWithHMAC(getHMACKey()).toString());
	}


	@Override
	public SID applyHMAC(final Base64URL value) {
		// The value is decoded so the HMAC is given the raw bytes rather than the encoded text.
		return new SID(new IdentifierWithHMAC(value.decode(), getHMACKey()).toString());
	}


	/**
	 * Caches in the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {
		tenantCtx.setAttribute(SIDGenerator.class.getName(), this);
	}


	/**
	 * Returns this SID generator cached in the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return This SID generator instance (preferred), or {@code null}.
	 */
	public static SIDGenerator getCachedFrom(final TenantContext tenantCtx) {
		return tenantCtx.getAttribute(SIDGenerator.class.getName(), SIDGenerator.class);
	}


	/**
	 * Loads / constructs a SID generator instance for the specified tenant.
	 * If the tenant is a single tenant deployment and the SID generator has
	 * already been constructed, it will be loaded from the tenant context.
	 *
	 * @param tenantContext The tenant context. Must not be {@code null}.
	 *
	 * @return The SID generator instance.
	 *
	 * @throws StoreException If the SID generator couldn't be created.
	 */
	public static SIDGenerator from(final TenantContext tenantContext) {

		// Only single-tenant deployments reuse a cached generator. In multi-tenant deployments a
		// new generator is built on every call from that tenant's JWK set.
		if (tenantContext.isSingleTenantDeployment()) {
			// Check if cached
			SIDGenerator sidGenerator = getCachedFrom(tenantContext);
			if (sidGenerator != null) {
				return sidGenerator;
			}
		}

		SIDGenerator sidGenerator;

		try {
			// The HMAC key comes from the OP's JWK set. A JOSEException is rethrown as a
			// StoreException, keeping its message and cause.
			JWKSet jwkSet = CachingJWKSetLoader.loadForOP(tenantContext);
			sidGenerator = new SIDGenerator(HMACKeyLoader.loadFrom(jwkSet));

		} catch (JOSEException e) {

			throw new StoreException(e.getMessage(), e);
		}

		// Caching happens only after construction succeeds, so a failed key load is never cached
		// and the next call tries again.
		if (tenantContext.isSingleTenantDeployment()) {
			// Cache SID generator in context
			sidGenerator.cacheInto(tenantContext);
		}
		return sidGenerator;
	}
}
