/* Stand-in for the maker's TenantManagerLauncher: loads the tenants at web application start (not the real library). */
package com.nimbusds.tenants.manager.servlet;


import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.servlet.ResourceRetriever;
import com.nimbusds.tenants.manager.TenantManager;
import com.nimbusds.tenants.manager.TenantResolver;
import com.thetransactioncompany.util.PropertyFilter;

import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;


/**
 * Servlet context listener that loads the tenants and puts the
 * {@link TenantResolver} into the servlet context attribute
 * {@link #TENANT_RESOLVER_CTX_ATTRIBUTE_NAME}.
 *
 * <p>The servlet context parameter {@code tenantManager.configurationFile}
 * names the web application resource with the configuration (see
 * {@link TenantManager}). System properties that start with
 * {@code tenantManager.} override those of the file, e.g.
 * {@code -DtenantManager.multiTenant=true}.
 */
public class TenantManagerLauncher implements ServletContextListener {


	/**
	 * The name of the servlet context attribute with the tenant resolver.
	 */
	public static final String TENANT_RESOLVER_CTX_ATTRIBUTE_NAME = TenantResolver.class.getName();


	/**
	 * The name of the servlet context parameter with the configuration
	 * file.
	 */
	private static final String CONFIG_CTX_PARAMETER_NAME = "tenantManager.configurationFile";


	/**
	 * The logger.
	 */
	private static final Logger LOG = LogManager.getLogger("MAIN");


	@Override
	public void contextInitialized(final ServletContextEvent sce) {

		ServletContext servletContext = sce.getServletContext();

		Properties config;
		try {
			config = ResourceRetriever.getProperties(servletContext, CONFIG_CTX_PARAMETER_NAME, LOG);
		} catch (Exception e) {
			String msg = "Couldn't load tenant manager configuration: " + e.getMessage();
			LOG.fatal(msg, e);
			throw new ConfigurationException(msg, e);
		}

		Properties overrides = PropertyFilter.filterWithPrefix("tenantManager.", System.getProperties());
		LOG.info("Tenant manager overriding system properties: {}", overrides.keySet());
		config.putAll(overrides);

		TenantResolver resolver;
		try {
			resolver = TenantManager.load(config);
		} catch (RuntimeException e) {
			LOG.fatal("Couldn't load tenants: {}", e.getMessage(), e);
			throw e;
		}

		LOG.info("Tenant manager loaded, multi-tenant: {}", resolver.isForMultiTenantDeployment());

		servletContext.setAttribute(TENANT_RESOLVER_CTX_ATTRIBUTE_NAME, resolver);
	}


	@Override
	public void contextDestroyed(final ServletContextEvent sce) {
		// Nothing to release
	}
}
