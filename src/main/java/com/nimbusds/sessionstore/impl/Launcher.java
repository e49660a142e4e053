package com.nimbusds.sessionstore.impl;

import com.nimbusds.common.servlet.ResourceRetriever;
import com.nimbusds.sessionstore.Configuration;

import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Launches the subject session store as part of the web application 
 * lifecycle.
 *
 * <p>Runs as a servlet context listener available under:
 *
 * <pre>
 * com.nimbusds.sessionstore.impl.Launcher
 * </pre>
 */
public class Launcher implements ServletContextListener {
	
	
	/**
	 * The name of the context parameter for the configuration file:
	 *
	 * <pre>
	 * sessionStore.configurationFile
	 * </pre>
	 */
	public static final String CONFIG_CTX_PARAMETER_NAME = "sessionStore.configurationFile";
	
	
	/**
	 * The name of the servlet context attribute for the 
	 * {@link InfinispanSubjectSessionStore} instance:
	 *
	 * <pre>
	 * com.nimbusds.sessionstore.SubjectSessionStore
	 * </pre>
	 */
	public static final String STORE_CTX_ATTRIBUTE_NAME = "com.nimbusds.sessionstore.SubjectSessionStore";
	
	
	/**
	 * The subject session store.
	 */
	private InfinispanSubjectSessionStore sessionStore;
	
	
	/**
	 * Logs a notification listing any overriding {@code sessionStore.*}
	 * system properties.
	 */
	public static void logOverridingSystemProperties() {
	
		// Scans every string-valued system property; only those under the "sessionStore." prefix
		// are listed, since those are the ones that override file settings.
		Properties sysProps = System.getProperties();

		StringBuilder sb = new StringBuilder();

		for (String key: sysProps.stringPropertyNames()) {

			if (! key.startsWith("sessionStore.")) {
				continue;
			}

			// Separates names with single spaces; when no property matches, the log line still
			// appears with an empty list.
			if (sb.length() > 0) {
				sb.append(" ");
			}

			sb.append(key);
		}

		Loggers.MAIN_LOG.info("[SS0306] Overriding system properties: {}", sb);
	}
	
	
	/**
	 * Creates a new subject session store and starts it by retrieving 
	 * the Infinispan cache manager from the servlet context.
	 *
	 * <p>If operational this methods registers the subject session store
	 * instance in the servlet context under the following attribute name
	 * {@link #STORE_CTX_ATTRIBUTE_NAME}.
	 *
	 * @param sce The servlet context event.
	 *
	 * @throws RuntimeException If the initialisation failed.
	 */
	public void contextInitialized(final ServletContextEvent sce) {
	
		final ServletContext servletContext = sce.getServletContext();
		
		
		// 1. Retrieve Infinispan cache manager
		
		final EmbeddedCacheManager cacheManager;
		try {
			// A missing attribute yields null, so the getStatus call throws and ends up in the
			// catch below, as does a failed cast.
			cacheManager = (EmbeddedCacheManager)servletContext.getAttribute("org.infinispan.manager.EmbeddedCacheManager");
			Loggers.MAIN_LOG.info("[SS0300] Infinispan cache manager status: {}", cacheManager.getStatus());
			
		} catch (Exception e) {
		
			String msg =  "[SS0301] Couldn't retrieve Infinispan cache manager from servlet context: " + e.getMessage();
			Loggers.MAIN_LOG.fatal(msg, e);
			// Rethrowing aborts the web application start; later steps need the cache manager.
			throw new RuntimeException(msg, e);
		}


		// 2. Load subject session store configuration indicated by servlet context parameter
		
		final Configuration sessionStoreConfig;
		
		try {
			// The properties file is located through the context parameter named by
			// CONFIG_CTX_PARAMETER_NAME.
			Properties props = ResourceRetriever.getProperties(servletContext, CONFIG_CTX_PARAMETER_NAME, Loggers.MAIN_LOG);
			
			// Log any overriding system properties before loading
			logOverridingSystemProperties();

			// Override with system properties
			props.putAll(System.getProperties());
			
			// Create configuration object
			sessionStoreConfig = new Configuration(props);
			
			// Log the properties
			sessionStoreConfig.log();
			
		} catch (Exception e) {
		
			String msg =  "[SS0302] Couldn't load subject session store configuration: " + e.getMessage();
			Loggers.MAIN_LOG.fatal(msg, e);
			throw new RuntimeException(msg, e);
		}


		// 3. Construct and start the session store
		try {
			// Failure here leaves the field unset and the attribute unregistered, so other
			// components never see a half-built store.
			sessionStore = new InfinispanSubjectSessionStore(sessionStoreConfig, cacheManager);

		} catch (Exception e) {
		
			String msg =  "[SS0303] Couldn't create subject session store: " + e.getMessage();
			Loggers.MAIN_LOG.fatal(msg, e);
			throw new RuntimeException(msg, e);
		}
		
		Loggers.MAIN_LOG.info("[SS0304] Started subject session store");
		
		// Make the session store accessible to servlet context
		servletContext.setAttribute(STORE_CTX_ATTRIBUTE_NAME, sessionStore);
	}
	
	
	/**
	 * Shuts down the subject session store.
	 *
	 * @param sce The servlet context event.
	 */
	public void contextDestroyed(final ServletContextEvent sce) {
	
		// The store is null if initialisation threw before it was built; there is then nothing
		// to shut down.
		if (sessionStore == null) {
			return;
		}
		sessionStore.shutdown();
		Loggers.MAIN_LOG.info("[SS0305] Shut down subject session store");
	}
}
