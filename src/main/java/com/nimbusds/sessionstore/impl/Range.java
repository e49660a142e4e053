package com.nimbusds.sessionstore.impl;

import com.nimbusds.sessionstore.SessionContext;
import com.nimbusds.sessionstore.TenantConfiguration;

import java.util.List;

/**
 * Inclusive range of subject index slot numbers for a session context. The
 * {@link SessionContext#DEFAULT default} context takes the slots from 1, the
 * {@link SessionContext#NIA native IdP app} context the slots after the
 * widest default range, so the ranges of the contexts never overlap.
 *
 * @param first The first slot number.
 * @param last  The last slot number, less than the first for an empty
 *              range.
 */
record Range(int first, int last) {
	
	
	/**
	 * Resolves the slot range for the specified session context under
	 * the tenant's session quotas.
	 *
	 * @param ctx    The session context. Must not be {@code null}.
	 * @param config The tenant configuration. Must not be {@code null}.
	 *
	 * @return The slot range.
	 */
	static Range resolve(final SessionContext ctx, final TenantConfiguration config) {
		
		// NIA slots always start after MAX_QUOTA_PER_SUBJECT, whatever the tenant's default quota.
		// A tenant's change of default quota therefore never moves them. With a native IdP app
		// quota of 1 the range is the single slot MAX_QUOTA_PER_SUBJECT + 1.
		if (SessionContext.NIA.equals(ctx)) {
			return new Range(TenantConfiguration.MAX_QUOTA_PER_SUBJECT + 1,
				TenantConfiguration.MAX_QUOTA_PER_SUBJECT + config.nativeIdPAppQuotaPerSubject);
		}
		// A quota of 0 gives Range(1, 0), the empty range.
		return new Range(1, config.quotaPerSubject);
	}
	
	
	/**
	 * Resolves the widest slot range for the specified session context,
	 * that is, for the maximum session quotas.
	 *
	 * @param ctx The session context. Must not be {@code null}.
	 *
	 * @return The slot range.
	 */
	static Range resolveMax(final SessionContext ctx) {
		
		// Depends on no tenant, so it spans every slot the context can use under any allowed
		// quota.
		if (SessionContext.NIA.equals(ctx)) {
			return new Range(TenantConfiguration.MAX_QUOTA_PER_SUBJECT + 1,
				TenantConfiguration.MAX_QUOTA_PER_SUBJECT + TenantConfiguration.MAX_NATIVE_IDP_APP_QUOTA_PER_SUBJECT);
		}
		return new Range(1, TenantConfiguration.MAX_QUOTA_PER_SUBJECT);
	}
	
	
	/**
	 * Resolves the slot ranges of all supported session contexts under
	 * the tenant's session quotas.
	 *
	 * @param config The tenant configuration. Must not be {@code null}.
	 *
	 * @return The slot ranges.
	 */
	static Iterable<Range> resolveAll(final TenantConfiguration config) {
		
		// Always DEFAULT first, then NIA.
		return List.of(resolve(SessionContext.DEFAULT, config), resolve(SessionContext.NIA, config));
	}
}
