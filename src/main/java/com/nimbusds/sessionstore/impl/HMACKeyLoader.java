package com.nimbusds.sessionstore.impl;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.OctetSequenceKey;

import java.util.List;

import javax.crypto.SecretKey;

/**
 * Utility to load the HMAC key for securing generated session identifiers.
 */
public class HMACKeyLoader {


	/**
	 * The required HMAC key ID.
	 */
	public static final String KEY_ID = "hmac";


	/**
	 * The required HMAC key size bits.
	 */
	public static final int KEY_SIZE_BITS = 256;


	/**
	 * Loads the required HMAC key for securing generated session
	 * identifiers.
	 *
	 * @param jwkSet The JSON Web Key (JWK) set. Must not be {@code null}
	 *               or empty.
	 *
	 * @return The HMAC key.
	 *
	 * @throws JOSEException If the HMAC key is not found or is invalid.
	 */
	public static SecretKey loadFrom(final JWKSet jwkSet)
		throws JOSEException {

		// A null or empty set fails here with its own message, before any matching.
		if (jwkSet == null || jwkSet.getKeys().isEmpty()) {
			throw new JOSEException("Missing or empty JSON Web Key (JWK) set");
		}

		// A key must meet all four criteria at once: symmetric (oct) type, signature use, ID
		// "hmac" and exactly 256 bits, that is 32 bytes.
		JWKMatcher jwkMatcher = new JWKMatcher.Builder()
				.keyType(KeyType.OCT)
				.keyUse(KeyUse.SIGNATURE)
				.keyID(KEY_ID)
				.keySize(KEY_SIZE_BITS)
				.build();

		final JWKSelector jwkSelector = new JWKSelector(jwkMatcher);

		// Matches keep the set's order, so when several keys qualify, the first one listed is
		// used.
		List<JWK> matches = jwkSelector.select(jwkSet);

		if (matches.isEmpty()) {

			throw new JOSEException(
					"Couldn't find eligible secret JSON Web Key (JWK) for applying HMAC to generated session identifiers: "
					+ "Required key ID \"" + KEY_ID + "\", "
					+ "required key use \"" + KeyUse.SIGNATURE.identifier() + "\", "
					+ "required key size " + KEY_SIZE_BITS + " bits"
			);

		}

		// Take first match
		var oct = (OctetSequenceKey) matches.get(0);

		// The 256-bit key size equals the SHA-256 output length.
		return oct.toSecretKey("HmacSha256");

	}
}
