/* Stand-in for the maker's OctetSequenceKey: a symmetric ("oct") JSON Web Key (not the real library). */
package com.nimbusds.jose.jwk;


import com.nimbusds.jose.util.Base64URL;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;


/**
 * Symmetric octet sequence JSON Web Key (JWK), {@code "kty":"oct"}, with
 * the key value in the {@code k} parameter.
 */
public final class OctetSequenceKey extends JWK {


	/**
	 * The key value bytes.
	 */
	private final byte[] keyBytes;


	/**
	 * Creates a new octet sequence key.
	 *
	 * @param k   The Base64URL-encoded key value. Must not be
	 *            {@code null}.
	 * @param use The key use, {@code null} if not specified.
	 * @param kid The key ID, {@code null} if not specified.
	 *
	 * @throws IllegalArgumentException If the key value is not valid
	 *                                  Base64URL.
	 */
	OctetSequenceKey(final Base64URL k, final KeyUse use, final String kid) {

		super(KeyType.OCT, use, kid);
		keyBytes = k.decode();
	}


	@Override
	public int size() {
		return keyBytes.length * 8;
	}


	/**
	 * Returns the key value as a secret key for the Java Cryptography
	 * Architecture (JCA).
	 *
	 * @param jcaAlg The JCA algorithm name, e.g. {@code HmacSha256}.
	 *
	 * @return The secret key.
	 */
	public SecretKey toSecretKey(final String jcaAlg) {
		return new SecretKeySpec(keyBytes, jcaAlg);
	}
}
