package com.nimbusds.sessionstore.impl.id;

import com.nimbusds.tenants.manager.TID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Tenant prefixed session keys.
 */
public class SessionKeyWithTID {


	/**
	 * Encodes the multi-tenant variant of a session key.
	 *
	 * @param tenantID The tenant ID. May be {@code null}.
	 * @param key      The session key to encode. Not {@code null}.
	 *
	 * @return The multi-tenant encoded session key.
	 */
	public static String encode(@Nullable final TID tenantID, final String key) {

		// Without a tenant the key stays as it is, so single-tenant keys carry no prefix.
		if (tenantID == null) {
			return key;
		}

		// For example tenant "t1" and key "abc" give "t1:abc".
		return tenantID.getValue() + ":" + key;
	}


	/**
	 * Decodes a multi-tenant session key.
	 *
	 * @param key The encoded session key, {@code null} if not found.
	 *
	 * @return A pair containing the tenant ID (if encoded) and session
	 *         key, {@code null} if not found.
	 */
	public static @Nullable Pair<TID, String> decode(@Nullable final String key) {

		if (key == null) {
			return null;
		}

		// The split happens only at the first colon, so "t1:a:b" decodes to tenant "t1" and key
		// "a:b". A key without a tenant that has a colon in it would be read as having one.
		String[] parts = StringUtils.split(key, ":", 2);

		// The key has no colon, so the pair has a null tenant.
		if (parts.length == 1) {

			// No tenant encoded
			return new ImmutablePair<>(null, key);

		} else {

			return new ImmutablePair<>(new TID(parts[0]), parts[1]);
		}
	}


	/**
	 * Prevents public instantiation.
	 */
	private SessionKeyWithTID() { }
}
