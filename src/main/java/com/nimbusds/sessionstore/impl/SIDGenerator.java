package com.nimbusds.sessionstore.impl;

import com.nimbusds.common.id.AbstractIdentifierWithHMACGenerator;
import com.nimbusds.common.id.IdentifierWithHMAC;
import com.nimbusds.common.id.SID;
import com.nimbusds.jose.util.Base64URL;

import java.security.SecureRandom;

import javax.crypto.SecretKey;

import net.jcip.annotations.ThreadSafe;

/**
 * Random session ID (SID) generator with appended HMAC.
 */
@ThreadSafe
public class SIDGenerator extends AbstractIdentifierWithHMACGenerator<SID> {
	
	
	/**
	 * The secure random generator.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	
	
	/**
	 * Generates a random 128-bit identifier value.
	 *
	 * @return The base64url-encoded value without HMAC postfix.
	 */
	public static Base64URL generateValue() {
		
		// 16 random bytes give 128 bits, which encode to 22 base64url characters without padding.
		final byte[] id = new byte[16];
		SECURE_RANDOM.nextBytes(id);
		return Base64URL.encode(id);
	}
	
	
	/**
	 * Creates a new random session identifier (SID) generator. The
	 * session identifiers are signed by an appended HMAC.
	 *
	 * @param hmacKey The HMAC key. Must not be {@code null}.
	 */
	public SIDGenerator(final SecretKey hmacKey) {
		super(hmacKey);
	}
	
	
	@Override
	public SID generate() {
		
		// Each SID gets fresh random content and an HMAC made with this generator's key.
		return new SID(new IdentifierWithHMAC(getHMACKey()).toString());
	}
	
	
	/**
	 * Applies a value received from external sources to the session
	 * identifier (SID) format with its HMAC protection.
	 *
	 * @param value The value received from external sources. Must not
	 *              be {@code null}.
	 *
	 * @return The equivalent session identifier (SID) format with HMAC
	 *         protection.
	 */
	@Override
	public SID applyHMAC(final Base64URL value) {
		
		// The value is decoded back to raw bytes before the HMAC is computed, so an input that is
		// not valid base64url fails here.
		return new SID(new IdentifierWithHMAC(value.decode(), getHMACKey()).toString());
	}
}
