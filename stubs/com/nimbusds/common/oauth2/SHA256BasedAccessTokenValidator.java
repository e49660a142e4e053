/* Stand-in for the maker's SHA256BasedAccessTokenValidator: checks bearer tokens against configured SHA-256 hashes (not the real library). */
package com.nimbusds.common.oauth2;


import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.minidev.json.JSONObject;


/**
 * Validates bearer access tokens by comparing the SHA-256 hash of the
 * presented token with the configured hashes (hex, 64 characters).
 */
public final class SHA256BasedAccessTokenValidator {


	/**
	 * The configured token hashes, the primary first.
	 */
	private final List<byte[]> tokenHashes;


	/**
	 * Creates a new validator.
	 *
	 * @param tokenHashes The token hashes, the primary first. Must not be
	 *                    {@code null} or empty.
	 */
	private SHA256BasedAccessTokenValidator(final List<byte[]> tokenHashes) {
		this.tokenHashes = Collections.unmodifiableList(tokenHashes);
	}


	/**
	 * Creates a new validator from the specified properties.
	 *
	 * @param pr                    The property retriever. Must not be
	 *                              {@code null}.
	 * @param propName              The name of the property with the hex
	 *                              SHA-256 hash of the primary token.
	 * @param required              {@code true} if the property must be
	 *                              set.
	 * @param additionalPropsPrefix The prefix of properties with the hex
	 *                              SHA-256 hashes of additional tokens,
	 *                              {@code null} if none.
	 *
	 * @return The validator, {@code null} if the primary hash is not set
	 *         and not required.
	 *
	 * @throws PropertyParseException If a hash is missing or not 64 hex
	 *                                characters.
	 */
	public static SHA256BasedAccessTokenValidator from(final PropertyRetriever pr,
							   final String propName,
							   final boolean required,
							   final String additionalPropsPrefix)
		throws PropertyParseException {

		String primary = required ? pr.getString(propName) : pr.getOptString(propName, null);

		if (primary == null || primary.trim().isEmpty()) {
			if (required) {
				throw new PropertyParseException("Missing SHA-256 token hash", propName);
			}
			return null;
		}

		List<byte[]> hashes = new ArrayList<>();
		hashes.add(parseHexHash(primary, propName));

		if (additionalPropsPrefix != null) {
			for (String additional: pr.getOptStringListMulti(additionalPropsPrefix, Collections.emptyList())) {
				hashes.add(parseHexHash(additional, additionalPropsPrefix + "*"));
			}
		}

		return new SHA256BasedAccessTokenValidator(hashes);
	}


	/**
	 * Returns the number of configured tokens.
	 *
	 * @return The number of configured tokens, the primary included.
	 */
	public int getNumberConfiguredTokens() {
		return tokenHashes.size();
	}


	/**
	 * Validates the bearer access token in the specified
	 * {@code Authorization} header value.
	 *
	 * @param authorizationHeader The {@code Authorization} header value,
	 *                            {@code null} if missing.
	 *
	 * @throws WebApplicationException With HTTP 401 if the token is
	 *                                 missing or invalid.
	 */
	public void validateBearerAccessToken(final String authorizationHeader) {

		String token = null;

		if (authorizationHeader != null) {
			String[] parts = authorizationHeader.trim().split("\\s+", 2);
			if (parts.length == 2 && "Bearer".equalsIgnoreCase(parts[0])) {
				token = parts[1].trim();
			}
		}

		if (token == null || token.isEmpty()) {
			throw unauthorized("missing_token", "Missing Bearer access token");
		}

		byte[] hash = sha256(token.getBytes(StandardCharsets.UTF_8));

		boolean match = false;
		for (byte[] expected: tokenHashes) {
			// Every hash is compared, in constant time each
			match |= MessageDigest.isEqual(expected, hash);
		}

		if (! match) {
			throw unauthorized("invalid_token", "Invalid Bearer access token");
		}
	}


	/**
	 * Parses a hex SHA-256 hash.
	 */
	private static byte[] parseHexHash(final String hex, final String propName)
		throws PropertyParseException {

		String s = hex.trim();

		if (! s.matches("[0-9a-fA-F]{64}")) {
			throw new PropertyParseException("Invalid SHA-256 token hash: Must be 64 hex characters", propName, hex);
		}

		return HexFormat.of().parseHex(s);
	}


	/**
	 * Computes the SHA-256 hash of the specified bytes.
	 */
	private static byte[] sha256(final byte[] bytes) {

		try {
			return MessageDigest.getInstance("SHA-256").digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 not supported: " + e.getMessage(), e);
		}
	}


	/**
	 * Returns an HTTP 401 exception with a JSON error entity.
	 */
	private static WebApplicationException unauthorized(final String error, final String description) {

		JSONObject entity = new JSONObject();
		entity.put("error", error);
		entity.put("error_description", description);

		return new WebApplicationException(
			Response.status(Response.Status.UNAUTHORIZED)
				.header(HttpHeaders.WWW_AUTHENTICATE, "Bearer")
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(entity.toJSONString())
				.build());
	}
}
