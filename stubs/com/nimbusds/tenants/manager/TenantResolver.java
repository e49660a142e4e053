/* Stand-in for the maker's TenantResolver: resolves a tenant context by Tenant-ID or Issuer (not the real library). */
package com.nimbusds.tenants.manager;


import com.nimbusds.oauth2.sdk.id.Issuer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/**
 * Resolves tenant contexts, by tenant ID if given, else by issuer if
 * given. In a single-tenant deployment, with neither given, the single
 * tenant is returned. Built by {@link TenantManager#load}.
 */
public final class TenantResolver {


	/**
	 * The single tenant context, {@code null} in a multi-tenant
	 * deployment.
	 */
	private final TenantContext singleTenantCtx;


	/**
	 * The tenant contexts by tenant ID (multi-tenant deployment only).
	 */
	private final Map<TID,TenantContext> byTenantID;


	/**
	 * The tenant contexts by issuer.
	 */
	private final Map<Issuer,TenantContext> byIssuer;


	/**
	 * Creates a new tenant resolver.
	 *
	 * @param tenantContexts The tenant contexts. Must not be {@code null}
	 *                       or empty. Exactly one, without a tenant ID,
	 *                       in a single-tenant deployment.
	 * @param multiTenant    {@code true} for a multi-tenant deployment.
	 */
	TenantResolver(final List<TenantContext> tenantContexts, final boolean multiTenant) {

		Map<TID,TenantContext> tidMap = new HashMap<>();
		Map<Issuer,TenantContext> issuerMap = new HashMap<>();

		for (TenantContext ctx: tenantContexts) {
			if (ctx.getTenantID() != null) {
				tidMap.put(ctx.getTenantID(), ctx);
			}
			issuerMap.put(ctx.getIssuer(), ctx);
		}

		singleTenantCtx = multiTenant ? null : tenantContexts.get(0);
		byTenantID = Collections.unmodifiableMap(tidMap);
		byIssuer = Collections.unmodifiableMap(issuerMap);
	}


	/**
	 * Returns {@code true} if this resolver is for a single-tenant
	 * deployment.
	 *
	 * @return {@code true} for a single-tenant deployment.
	 */
	public boolean isForSingleTenantDeployment() {
		return singleTenantCtx != null;
	}


	/**
	 * Returns {@code true} if this resolver is for a multi-tenant
	 * deployment.
	 *
	 * @return {@code true} for a multi-tenant deployment.
	 */
	public boolean isForMultiTenantDeployment() {
		return singleTenantCtx == null;
	}


	/**
	 * Resolves a tenant context from the {@code Issuer} and
	 * {@code Tenant-ID} header values.
	 *
	 * @param issuer   The issuer, {@code null} or blank if not given.
	 * @param tenantID The tenant ID, {@code null} or blank if not given.
	 *
	 * @return The tenant context.
	 *
	 * @throws TenantUnavailableException If the tenant is unknown or not
	 *                                    specified.
	 */
	public TenantContext resolveTenantContext(final String issuer, final String tenantID)
		throws TenantUnavailableException {

		return resolveTenantContext(
			isBlank(issuer) ? null : new Issuer(issuer.trim()),
			isBlank(tenantID) ? null : new TID(tenantID.trim()));
	}


	/**
	 * Resolves a tenant context, by tenant ID if given, else by issuer
	 * if given, else the single tenant in a single-tenant deployment.
	 *
	 * @param issuer   The issuer, {@code null} if not given.
	 * @param tenantID The tenant ID, {@code null} if not given.
	 *
	 * @return The tenant context.
	 *
	 * @throws TenantUnavailableException If the tenant is unknown, the
	 *                                    issuer doesn't match the tenant
	 *                                    ID, or no tenant is specified in
	 *                                    a multi-tenant deployment.
	 */
	public TenantContext resolveTenantContext(final Issuer issuer, final TID tenantID)
		throws TenantUnavailableException {

		final TenantContext ctx;

		if (tenantID != null) {
			ctx = byTenantID.get(tenantID);
			if (ctx == null) {
				throw new TenantUnavailableException("Unknown tenant: Tenant-ID " + tenantID);
			}
			if (issuer != null && ! issuer.equals(ctx.getIssuer())) {
				throw new TenantUnavailableException("Unknown tenant: Issuer " + issuer + " doesn't match Tenant-ID " + tenantID);
			}
		} else if (issuer != null) {
			ctx = byIssuer.get(issuer);
			if (ctx == null) {
				throw new TenantUnavailableException("Unknown tenant: Issuer " + issuer);
			}
		} else if (singleTenantCtx != null) {
			ctx = singleTenantCtx;
		} else {
			throw new TenantUnavailableException("Missing Tenant-ID or Issuer header");
		}

		return ctx;
	}


	/**
	 * Resolves a tenant context by tenant ID. A {@code null} tenant ID
	 * gives the single tenant in a single-tenant deployment.
	 *
	 * @param tenantID The tenant ID, {@code null} if not given.
	 *
	 * @return The tenant context.
	 *
	 * @throws TenantUnavailableException If the tenant is unknown or not
	 *                                    specified in a multi-tenant
	 *                                    deployment.
	 */
	public TenantContext resolveTenantContext(final TID tenantID)
		throws TenantUnavailableException {

		return resolveTenantContext((Issuer) null, tenantID);
	}


	/**
	 * Returns {@code true} if the specified string is {@code null} or
	 * blank.
	 */
	private static boolean isBlank(final String s) {
		return s == null || s.trim().isEmpty();
	}
}
