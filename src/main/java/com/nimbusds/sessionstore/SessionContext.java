package com.nimbusds.sessionstore;

import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Subject session context, that is, the scope of API calls permitted when
 * using the session to authorise them.
 */
@Immutable
public final class SessionContext {
	
	
	/**
	 * The default context, for web and native clients.
	 */
	public static final SessionContext DEFAULT = new SessionContext("default");
	
	
	/**
	 * The native IdP app context, with its own session quota.
	 */
	public static final SessionContext NIA = new SessionContext("nia");
	
	
	/**
	 * The supported session contexts.
	 */
	public static final Set<SessionContext> SUPPORTED = Set.of(DEFAULT, NIA);
	
	
	/**
	 * The context value.
	 */
	private final String value;
	
	
	/**
	 * Creates a new session context.
	 *
	 * @param value The context value. Must not be {@code null}.
	 */
	public SessionContext(final String value) {
		// Null is refused here, so equals and hashCode never need a null check on the value.
		this.value = Objects.requireNonNull(value);
	}
	
	
	/**
	 * Returns the context value.
	 *
	 * @return The context value.
	 */
	public String value() {
		return value;
	}
	
	
	/**
	 * Parses a session context.
	 *
	 * @param value The context value, {@code null} for the default.
	 *
	 * @return The session context.
	 */
	public static SessionContext parse(final @Nullable String value) {
		// A null value gives DEFAULT; any other text, even one not in SUPPORTED, gives a new
		// context, so callers must check support themselves.
		return value != null ? new SessionContext(value) : DEFAULT;
	}
	
	
	@Override
	public boolean equals(final Object o) {
		// Equality is by value alone, so parse("nia") equals NIA and is found in SUPPORTED.
		return o instanceof SessionContext && value.equals(((SessionContext) o).value);
	}
	
	
	@Override
	public int hashCode() {
		return value.hashCode();
	}
	
	
	@Override
	public String toString() {
		return value;
	}
}
