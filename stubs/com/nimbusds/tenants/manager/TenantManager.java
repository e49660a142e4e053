/* Stand-in for the maker's TenantManager: a plain tenant manager that builds the tenant contexts from properties (not the real library). */
package com.nimbusds.tenants.manager;


import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.oauth2.sdk.id.Issuer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;


/**
 * Plain tenant manager. Builds the tenant contexts from a configuration
 * and records the deployment mode.
 *
 * <p>Configuration:
 *
 * <pre>
 * # false (default): single-tenant, true: multi-tenant
 * tenantManager.multiTenant = false
 *
 * # Single-tenant: the settings of the one tenant (no tenant ID)
 * tenantManager.tenant.default.issuer = https://op.example.com
 * tenantManager.tenant.default.op.jwkSetFile = /jwkSet.json
 *
 * # Multi-tenant: the tenant IDs, then the settings of each
 * tenantManager.tenants = t1, t2
 * tenantManager.tenant.t1.issuer = https://op.example.com/t1
 * tenantManager.tenant.t1.op.jwkSetFile = /jwkSet-t1.json
 * tenantManager.tenant.t2.issuer = https://op.example.com/t2
 * tenantManager.tenant.t2.op.jwkSetFile = /jwkSet-t2.json
 * </pre>
 *
 * <p>The tenant properties of a tenant are its
 * {@code tenantManager.tenant.<id>.} entries (the single tenant's id is
 * {@code default}) with that prefix removed, {@code issuer} included. The
 * issuer is required.
 */
public final class TenantManager {


	/**
	 * {@code true} if the last loaded configuration is multi-tenant.
	 */
	private static volatile boolean loadedMultiTenant = false;


	/**
	 * Loads the tenants from the specified configuration.
	 *
	 * @param config The configuration properties. Must not be
	 *               {@code null}.
	 *
	 * @return The tenant resolver.
	 *
	 * @throws ConfigurationException On a missing or invalid setting.
	 */
	public static TenantResolver load(final Properties config) {

		String mode = config.getProperty("tenantManager.multiTenant", "false").trim();

		if (! "true".equalsIgnoreCase(mode) && ! "false".equalsIgnoreCase(mode)) {
			throw new ConfigurationException("Invalid tenantManager.multiTenant value, must be true or false: " + mode);
		}

		boolean multiTenant = Boolean.parseBoolean(mode);

		List<TenantContext> tenantContexts = new ArrayList<>();

		if (multiTenant) {

			Set<String> ids = new HashSet<>();
			Set<Issuer> issuers = new HashSet<>();

			for (String id: config.getProperty("tenantManager.tenants", "").split("[\\s,]+")) {

				if (id.isEmpty()) {
					continue;
				}
				if (! ids.add(id)) {
					throw new ConfigurationException("Duplicate tenant ID in tenantManager.tenants: " + id);
				}

				TenantContext ctx = new TenantContext(
					new TID(id),
					loadIssuer(config, id),
					loadTenantProperties(config, id),
					false);

				if (! issuers.add(ctx.getIssuer())) {
					throw new ConfigurationException("Duplicate tenant issuer: " + ctx.getIssuer());
				}

				tenantContexts.add(ctx);
			}

			if (tenantContexts.isEmpty()) {
				throw new ConfigurationException("Missing tenant IDs: tenantManager.tenants");
			}

		} else {

			tenantContexts.add(new TenantContext(
				null,
				loadIssuer(config, "default"),
				loadTenantProperties(config, "default"),
				true));
		}

		TenantResolver resolver = new TenantResolver(tenantContexts, multiTenant);

		loadedMultiTenant = multiTenant;

		return resolver;
	}


	/**
	 * Returns {@code true} if the last loaded configuration is
	 * multi-tenant.
	 *
	 * @return {@code true} if the last loaded configuration is
	 *         multi-tenant, {@code false} if single-tenant or none was
	 *         loaded.
	 */
	public static boolean isLoadedMultiTenant() {
		return loadedMultiTenant;
	}


	/**
	 * Loads the issuer of the specified tenant.
	 */
	private static Issuer loadIssuer(final Properties config, final String id) {

		String key = "tenantManager.tenant." + id + ".issuer";
		String issuer = config.getProperty(key);

		if (issuer == null || issuer.trim().isEmpty()) {
			throw new ConfigurationException("Missing tenant issuer: " + key);
		}

		return new Issuer(issuer.trim());
	}


	/**
	 * Loads the properties of the specified tenant, with the tenant
	 * prefix removed.
	 */
	private static Properties loadTenantProperties(final Properties config, final String id) {

		String prefix = "tenantManager.tenant." + id + ".";
		Properties tenantProps = new Properties();

		for (String key: config.stringPropertyNames()) {
			if (key.startsWith(prefix) && key.length() > prefix.length()) {
				tenantProps.setProperty(key.substring(prefix.length()), config.getProperty(key));
			}
		}

		return tenantProps;
	}


	/**
	 * Prevents instantiation.
	 */
	private TenantManager() {
	}
}
