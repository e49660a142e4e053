/* Stand-in for the maker's JWKSelector: selects the keys of a JSON Web Key set that a matcher accepts (not the real library). */
package com.nimbusds.jose.jwk;


import java.util.ArrayList;
import java.util.List;


/**
 * Selects JSON Web Keys (JWK) from a set with a matcher.
 */
public final class JWKSelector {


	/**
	 * The matcher.
	 */
	private final JWKMatcher matcher;


	/**
	 * Creates a new JWK selector.
	 *
	 * @param matcher The JWK matcher. Must not be {@code null}.
	 */
	public JWKSelector(final JWKMatcher matcher) {

		if (matcher == null) {
			throw new IllegalArgumentException("The JWK matcher must not be null");
		}
		this.matcher = matcher;
	}


	/**
	 * Selects the keys of the specified set that match.
	 *
	 * @param jwkSet The JWK set. Must not be {@code null}.
	 *
	 * @return The matching keys, in set order, empty if none.
	 */
	public List<JWK> select(final JWKSet jwkSet) {

		List<JWK> matches = new ArrayList<>();

		for (JWK key: jwkSet.getKeys()) {
			if (matcher.matches(key)) {
				matches.add(key);
			}
		}

		return matches;
	}
}
