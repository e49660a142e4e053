package com.nimbusds.sessionstore.impl;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.tenants.manager.TID;

import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Subject session map key: the session ID key with the optional tenant ID.
 */
@Immutable
public final class SessionKey {
	
	
	/**
	 * The session ID key.
	 */
	private final Base64URL sidKey;
	
	
	/**
	 * The tenant ID, {@code null} if not specified.
	 */
	private final @Nullable TID tenantID;
	
	
	/**
	 * Creates a new session key.
	 *
	 * @param sidKey   The session ID key. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if not specified.
	 */
	public SessionKey(final Base64URL sidKey, final @Nullable TID tenantID) {
		this.sidKey = Objects.requireNonNull(sidKey);
		// Null is allowed for a key without a tenant ID.
		this.tenantID = tenantID;
	}
	
	
	/**
	 * Returns the session ID key.
	 *
	 * @return The session ID key.
	 */
	public Base64URL getSIDKey() {
		return sidKey;
	}
	
	
	/**
	 * Returns the tenant ID.
	 *
	 * @return The tenant ID, {@code null} if not specified.
	 */
	public @Nullable TID getTenantID() {
		return tenantID;
	}
	
	
	@Override
	public boolean equals(final Object o) {
		// A null tenant ID equals only another null. The same session ID key under two tenants
		// gives two different keys.
		return o instanceof SessionKey
			&& sidKey.equals(((SessionKey) o).sidKey)
			&& Objects.equals(tenantID, ((SessionKey) o).tenantID);
	}
	
	
	@Override
	public int hashCode() {
		// Consistent with equals; Objects.hash accepts the null tenant ID.
		return Objects.hash(sidKey, tenantID);
	}
}
