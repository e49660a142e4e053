/* Stand-in for the maker's JWKSet: a JSON Web Key set, parsed from {"keys":[...]} with json-smart (not the real library). */
package com.nimbusds.jose.jwk;


import com.nimbusds.jose.util.Base64URL;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;


/**
 * JSON Web Key (JWK) set. Only symmetric {@code oct} keys are read; keys of
 * other types are skipped.
 */
public final class JWKSet {


	/**
	 * The keys, in set order.
	 */
	private final List<JWK> keys;


	/**
	 * Creates a new JWK set.
	 *
	 * @param keys The keys, in set order. Must not be {@code null}.
	 */
	private JWKSet(final List<JWK> keys) {
		this.keys = Collections.unmodifiableList(keys);
	}


	/**
	 * Returns the keys.
	 *
	 * @return The keys, in set order, empty if none.
	 */
	public List<JWK> getKeys() {
		return keys;
	}


	/**
	 * Parses a JWK set from the specified JSON object string,
	 * {@code {"keys":[...]}}. Keys of a type other than {@code oct} are
	 * skipped.
	 *
	 * @param json The JSON object string. Must not be {@code null}.
	 *
	 * @return The JWK set.
	 *
	 * @throws ParseException If the string is not a valid JWK set.
	 */
	public static JWKSet parse(final String json)
		throws ParseException {

		final Object parsed;
		try {
			parsed = JSONValue.parseStrict(json);
		} catch (net.minidev.json.parser.ParseException | RuntimeException e) {
			throw new ParseException("Invalid JWK set JSON: " + e.getMessage(), 0);
		}

		if (! (parsed instanceof JSONObject)) {
			throw new ParseException("The JWK set must be a JSON object", 0);
		}

		Object keyArray = ((JSONObject) parsed).get("keys");

		if (! (keyArray instanceof List)) {
			throw new ParseException("The JWK set must have a \"keys\" array", 0);
		}

		List<JWK> keys = new ArrayList<>();

		for (Object item: (List<?>) keyArray) {

			if (! (item instanceof JSONObject)) {
				throw new ParseException("Every JWK in the set must be a JSON object", 0);
			}

			JSONObject jwk = (JSONObject) item;

			// Keys of any type but oct are dropped here, so RSA and EC keys never reach the set,
			// unlike the real library, which parses those types too.
			if (! KeyType.OCT.toString().equals(jwk.get("kty"))) {
				continue; // other key types are not read
			}

			Object k = jwk.get("k");
			Object use = jwk.get("use");
			Object kid = jwk.get("kid");

			if (! (k instanceof String)) {
				throw new ParseException("The oct JWK must have a string \"k\" parameter", 0);
			}
			if (use != null && ! (use instanceof String)) {
				throw new ParseException("The JWK \"use\" parameter must be a string", 0);
			}
			if (kid != null && ! (kid instanceof String)) {
				throw new ParseException("The JWK \"kid\" parameter must be a string", 0);
			}

			KeyUse keyUse = null;
			if (use != null) {
				keyUse = KeyUse.SIGNATURE.identifier().equals(use) ? KeyUse.SIGNATURE : new KeyUse((String) use);
			}

			try {
				keys.add(new OctetSequenceKey(new Base64URL((String) k), keyUse, (String) kid));
			} catch (IllegalArgumentException e) {
				throw new ParseException("Invalid oct JWK \"k\" parameter: " + e.getMessage(), 0);
			}
		}

		return new JWKSet(keys);
	}
}
