/* Stand-in for the maker's TenantContext: a tenant's ID, issuer, live properties and attributes (not the real library). */
package com.nimbusds.tenants.manager;


import com.nimbusds.oauth2.sdk.id.Issuer;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;


/**
 * Tenant context: the tenant ID, issuer, properties (a live, mutable
 * object) and attributes set by the application.
 */
public final class TenantContext {


	/**
	 * The tenant ID, {@code null} in a single-tenant deployment.
	 */
	private final TID tenantID;


	/**
	 * The issuer.
	 */
	private final Issuer issuer;


	/**
	 * The tenant properties.
	 */
	private final Properties tenantProperties;


	/**
	 * {@code true} for a single-tenant deployment.
	 */
	private final boolean singleTenant;


	/**
	 * The attributes.
	 */
	private final Map<String,Object> attributes = new ConcurrentHashMap<>();


	/**
	 * Creates a new tenant context.
	 *
	 * @param tenantID         The tenant ID, {@code null} in a
	 *                         single-tenant deployment.
	 * @param issuer           The issuer. Must not be {@code null}.
	 * @param tenantProperties The tenant properties. Must not be
	 *                         {@code null}.
	 * @param singleTenant     {@code true} for a single-tenant
	 *                         deployment.
	 */
	public TenantContext(final TID tenantID,
			     final Issuer issuer,
			     final Properties tenantProperties,
			     final boolean singleTenant) {

		if (issuer == null) {
			throw new IllegalArgumentException("The issuer must not be null");
		}
		if (tenantProperties == null) {
			throw new IllegalArgumentException("The tenant properties must not be null");
		}
		this.tenantID = tenantID;
		this.issuer = issuer;
		this.tenantProperties = tenantProperties;
		this.singleTenant = singleTenant;
	}


	/**
	 * Returns the tenant ID.
	 *
	 * @return The tenant ID, {@code null} if not specified (single-tenant
	 *         deployment).
	 */
	public TID getTenantID() {
		return tenantID;
	}


	/**
	 * Returns the issuer.
	 *
	 * @return The issuer.
	 */
	public Issuer getIssuer() {
		return issuer;
	}


	/**
	 * Returns the tenant properties. This is the live object: changes
	 * are seen by every user of this context.
	 *
	 * @return The tenant properties.
	 */
	public Properties getTenantProperties() {
		return tenantProperties;
	}


	/**
	 * Sets an attribute.
	 *
	 * @param name  The attribute name. Must not be {@code null}.
	 * @param value The attribute value, {@code null} to remove the
	 *              attribute.
	 */
	public void setAttribute(final String name, final Object value) {

		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}


	/**
	 * Gets an attribute.
	 *
	 * @param name  The attribute name. Must not be {@code null}.
	 * @param clazz The expected attribute class. Must not be
	 *              {@code null}.
	 * @param <T>   The attribute type.
	 *
	 * @return The attribute value, {@code null} if not set.
	 *
	 * @throws ClassCastException If the attribute is not of the expected
	 *                            class.
	 */
	public <T> T getAttribute(final String name, final Class<T> clazz) {

		return clazz.cast(attributes.get(name));
	}


	/**
	 * Returns {@code true} if this is the context of a single-tenant
	 * deployment.
	 *
	 * @return {@code true} for a single-tenant deployment.
	 */
	public boolean isSingleTenantDeployment() {
		return singleTenant;
	}
}
