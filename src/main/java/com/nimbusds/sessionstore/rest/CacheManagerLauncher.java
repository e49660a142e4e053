package com.nimbusds.sessionstore.rest;

import com.nimbusds.common.store.StoreException;
import com.nimbusds.sessionstore.impl.Loggers;

import java.io.IOException;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Infinispan cache manager launcher. Intended for registration as a servlet
 * context listener before the {@link Launcher subject session store
 * launcher}.
 */
public class CacheManagerLauncher implements ServletContextListener {
    
    
    /**
     * The name of the servlet context parameter with the Infinispan
     * configuration file on the classpath ({@value}).
     */
    public static final String CONFIG_CTX_PARAMETER_NAME = "infinispan.configurationFile";
    
    
    /**
     * The attribute name of the cache manager stored in the servlet
     * context, the one the subject session store launcher reads.
     */
    public static final String CACHE_MANAGER_CTX_ATTRIBUTE_NAME = EmbeddedCacheManager.class.getName();
    
    
    /**
     * The cache manager.
     */
    private EmbeddedCacheManager cacheManager;
    
    
    @Override
    public void contextInitialized(final ServletContextEvent sce) {
        
        // Null when the context parameter isn't set.
        String configFile = sce.getServletContext().getInitParameter(CONFIG_CTX_PARAMETER_NAME);
        try {
            cacheManager = new DefaultCacheManager(configFile);
        } catch (IOException e) {
            // The failure is logged as fatal and thrown unchecked. contextInitialized can't throw
            // checked exceptions, and the failure must stop the context from starting.
            String msg = "[SS0314] Couldn't start Infinispan cache manager from " + configFile + ": " + e.getMessage();
            Loggers.MAIN_LOG.fatal(msg, e);
            throw new StoreException(msg, e);
        }
        // Set only after a successful start. The session store launcher reads it, so it must run
        // after this listener.
        sce.getServletContext().setAttribute(CACHE_MANAGER_CTX_ATTRIBUTE_NAME, cacheManager);
    }
    
    
    @Override
    public void contextDestroyed(final ServletContextEvent sce) {
        
        // Still null if contextInitialized failed, so there is nothing to stop.
        if (cacheManager != null) {
            cacheManager.stop();
        }
    }
}
