/*
 * Starts the subject session store when the servlet context comes up and shuts it down when the
 * context goes away. contextInitialized takes an Infinispan cache manager and a tenant resolver
 * from context attributes, builds the internal configuration from the config file plus overriding
 * system properties, and loads tenant configuration for single-tenant deployments. It then creates
 * the store and publishes it under STORE_CTX_ATTRIBUTE_NAME. Every failure is logged as fatal and
 * rethrown as StoreException, which aborts startup before the store is published. The sessionStore
 * field is shared with contextDestroyed.
 */
package com.nimbusds.sessionstore.rest;

import com.nimbusds.common.servlet.ResourceRetriever;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.sessionstore.InternalConfiguration;
import com.nimbusds.sessionstore.SubjectSessionStore;
import com.nimbusds.sessionstore.TenantConfiguration;
import com.nimbusds.sessionstore.impl.InfinispanSubjectSessionStore;
import com.nimbusds.sessionstore.impl.Loggers;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.servlet.TenantManagerLauncher;
import com.thetransactioncompany.util.PropertyFilter;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import java.util.Properties;

import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Subject session store launcher. Intended for registration as a servlet
 * context listener.
 *
 * <p>Requires a tenant manager in the servlet context.
 */
public class Launcher implements ServletContextListener {
    
    
    /**
     * The name of the servlet context parameter with the config file
     * ({@value} ).
     */
    public static final String CONFIG_CTX_PARAMETER_NAME = "sessionStore.configurationFile";
    
    
    /**
     * The attribute name of the {@link SubjectSessionStore} instance stored
     * in the servlet context.
     */
    public static final String STORE_CTX_ATTRIBUTE_NAME = SubjectSessionStore.class.getName();
    
    
    /**
     * The subject session store.
     */
    private InfinispanSubjectSessionStore sessionStore;
    
    
    @Override
    public void contextInitialized(final ServletContextEvent sce) {
        
        ServletContext servletContext = sce.getServletContext();
        
        // Get Infinispan manager from servlet context
        EmbeddedCacheManager cacheManager = (EmbeddedCacheManager)
            servletContext.getAttribute("org.infinispan.manager.EmbeddedCacheManager");
        // The cache manager and, below, the tenant resolver must already be in the servlet context
        // when this listener runs. A missing one stops startup here.
        if (cacheManager == null) {
            String msg = "[SS0301] Infinispan cache manager not found in servlet context";
            Loggers.MAIN_LOG.fatal(msg);
            throw new StoreException(msg);
        } else {
            Loggers.MAIN_LOG.info("[SS0300] Infinispan cache manager status: {}", cacheManager.getStatus());
        }
        
        // Get tenant resolver from servlet context
        TenantResolver tenantResolver = (TenantResolver)
            servletContext.getAttribute(TenantManagerLauncher.TENANT_RESOLVER_CTX_ATTRIBUTE_NAME);
        if (tenantResolver == null) {
            String msg = "[SS0312] Tenant manager not found in servlet context";
            Loggers.MAIN_LOG.fatal(msg);
            throw new StoreException(msg);
        }
        
        
        InternalConfiguration internalConfig;
        
        try {
            Properties props = ResourceRetriever.getProperties(servletContext, CONFIG_CTX_PARAMETER_NAME, Loggers.MAIN_LOG);
            
            // Apply overriding system properties, if any
            Properties overriddenProps = PropertyFilter.filterWithPrefix("sessionStore.internal.", System.getProperties());
            Loggers.MAIN_LOG.info("[SS0307] Overriding system properties: {}", overriddenProps.keySet());
            // Filtered system properties are merged after the file properties, so an equal key
            // from the system properties replaces the file's value.
            props.putAll(overriddenProps);
            
            // Any exception from reading, merging or constructing the configuration is wrapped
            // into a single StoreException carrying the original cause.
            internalConfig = new InternalConfiguration(props);
            
            internalConfig.log();
            
        } catch (Exception e) {
            String msg = "[SS0308] Couldn't load internal subject session store configuration: " + e.getMessage();
            Loggers.MAIN_LOG.fatal(msg, e);
            throw new StoreException(msg, e);
        }
    
        
        // Single tenant configuration?
        
        processSingleTenantConfiguration(tenantResolver, servletContext);
    
    
        // Create the store 
        try {
            // If construction throws, sessionStore stays null, which contextDestroyed checks for.
            sessionStore = new InfinispanSubjectSessionStore(internalConfig, cacheManager);
        } catch (Exception e) {
            String msg = "[SS0303] Couldn't create subject session store: " + e.getMessage();
            Loggers.MAIN_LOG.fatal(msg, e);
            throw new StoreException(msg, e);
        }

        Loggers.MAIN_LOG.info("[SS0304] Started subject session store");
        
        // Save the store reference in the servlet context
        servletContext.setAttribute(STORE_CTX_ATTRIBUTE_NAME, sessionStore);
    }
    
    
    /**
     * In a single-tenant deployment, resolves the one tenant's context and merges into its
     * properties the config file and then system properties prefixed "sessionStore.". It then
     * builds a TenantConfiguration from those properties and caches it into that context. In
     * multi-tenant mode it returns at once and leaves tenant contexts untouched.
     */
    private void processSingleTenantConfiguration(final TenantResolver tenantResolver,
                                                  final ServletContext servletContext) {
        
        if (! tenantResolver.isForSingleTenantDeployment()) {
            // Multi-tenant mode
            return;
        }
        
        TenantContext singleTenantCtx;
        
        try {
            // Passing null for both arguments depends on the single-tenant check above.
            singleTenantCtx = tenantResolver.resolveTenantContext((Issuer) null, null);
        } catch (TenantUnavailableException e) {
            String msg = "[SS0313] Single tenant resolve error: " + e;
            Loggers.MAIN_LOG.fatal(msg);
            throw new StoreException(msg, e);
        }


        // Single-tenant mode
        try {
            Properties props = ResourceRetriever.getProperties(servletContext, CONFIG_CTX_PARAMETER_NAME, true, Loggers.MAIN_LOG);
            // The order matters: file values go in first and system properties second, so a system
            // property wins for the same key, and both overwrite values the tenant context already
            // held.
            singleTenantCtx.getTenantProperties().putAll(props);
            
            // Apply overriding system properties, if any
            Properties overriddenProps = PropertyFilter.filterWithPrefix("sessionStore.", System.getProperties());
            Loggers.MAIN_LOG.info("[SS0306] Overriding system properties: {}", overriddenProps.keySet());
            singleTenantCtx.getTenantProperties().putAll(overriddenProps);
            
            TenantConfiguration config = new TenantConfiguration(singleTenantCtx.getTenantProperties());
            
            config.log();
            
            // Cache the config into the single tenant context
            config.cacheInto(singleTenantCtx);
            
        } catch (Exception e) {
            String msg = "[SS0302] Couldn't load subject session store configuration: " + e.getMessage();
            Loggers.MAIN_LOG.fatal(msg, e);
            throw new StoreException(msg, e);
        }
    }
    
    
    @Override
    public void contextDestroyed(final ServletContextEvent sce) {
        
        // Null when contextInitialized failed before the store was created, leaving nothing to
        // shut down.
        if (sessionStore == null) {
            return;
        }
        
        // Disconnect from store
        sessionStore.shutdown();
        
        String msg = "[SS0305] Shut down subject session store";
        Loggers.MAIN_LOG.info(msg);
    }
}
