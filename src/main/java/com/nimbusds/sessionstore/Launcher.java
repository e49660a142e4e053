package com.nimbusds.sessionstore;

import com.nimbusds.common.servlet.ResourceRetriever;

import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Launches the subject session store.
 *
 * <p>Loaded automatically by the servlet container at the server startup.
 */
public class Launcher implements ServletContextListener {
	
	
	/**
	 * The session store configuration file parameter name.
	 */
	public static final String CONFIG_CTX_PARAMETER_NAME = "sessionStore.configurationFile";
	
	
	/**
	 * The servlet context attribute name to expose the session store under.
	 */
	public static final String STORE_CTX_ATTRIBUTE_NAME = "com.nimbusds.sessionstore.SubjectSessionStore";
	
	
	/**
	 * The session store.
	 */
	private InfinispanSubjectSessionStore sessionStore;
	
	
	/**
	 * Logs overriding system properties.
	 */
	public static void logOverridingSystemProperties() {
		
		Properties sysProps = System.getProperties();
		
		StringBuilder sb = new StringBuilder();
		
		for (String key: sysProps.stringPropertyNames()) {
			
			// Only properties with the sessionStore. prefix are logged, and only their names, not
			// their values.
			if (! key.startsWith("sessionStore.")) {
				continue;
			}
			
			if (sb.length() > 0) {
				sb.append(" ");
			}
			
			sb.append(key);
		}
		
		Loggers.MAIN_LOG.info("[SS0306] Overriding system properties: {}", sb);
	}
	
	
	@Override
	public void contextInitialized(ServletContextEvent sce) {
	
		ServletContext servletContext = sce.getServletContext();
		
		// Get the embedded Infinispan cache manager
		EmbeddedCacheManager cacheManager;
		try {
			// A missing attribute gives null, and the getStatus call then throws an NPE, which the
			// catch below turns into the fatal startup error.
			cacheManager = (EmbeddedCacheManager)servletContext.getAttribute("org.infinispan.manager.EmbeddedCacheManager");
			Loggers.MAIN_LOG.info("[SS0300] Infinispan cache manager status: {}", cacheManager.getStatus());
			
		} catch (Exception e) {
			String msg = "[SS0301] Couldn't retrieve Infinispan cache manager from servlet context: " + e.getMessage();
			Loggers.MAIN_LOG.fatal(msg, e);
			throw new RuntimeException(msg, e);
		}
		
		// Load the session store configuration parameters
		Configuration sessionStoreConfig;
		try {
			Properties props = ResourceRetriever.getProperties(servletContext, CONFIG_CTX_PARAMETER_NAME, Loggers.MAIN_LOG);
			
			logOverridingSystemProperties();
			// System properties are copied over the file settings, so a -D option with the same
			// key wins.
			props.putAll(System.getProperties());
			
			sessionStoreConfig = new Configuration(props);
			
			sessionStoreConfig.log();
		
		} catch (Exception e) {
			String msg = "[SS0302] Couldn't load subject session store configuration: " + e.getMessage();
			Loggers.MAIN_LOG.fatal(msg, e);
			throw new RuntimeException(msg, e);
		}
		
		// Start the session store
		try {
			// Start the Infinispan-based session store
			sessionStore = new InfinispanSubjectSessionStore(sessionStoreConfig, cacheManager);
			
		} catch (Exception e) {
			String msg = "[SS0303] Couldn't create subject session store: " + e.getMessage();
			Loggers.MAIN_LOG.fatal(msg, e);
			throw new RuntimeException(msg, e);
		}
		
		Loggers.MAIN_LOG.info("[SS0304] Started subject session store");
		
		// Make session store available to the servlet context and the
		// rest of the web tier
		servletContext.setAttribute(STORE_CTX_ATTRIBUTE_NAME, sessionStore);
	}
	
	
	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		
		// The store is null if contextInitialized failed; there is then nothing to shut down.
		if (sessionStore == null) {
			return;
		}
		sessionStore.shutdown();
		
		Loggers.MAIN_LOG.info("[SS0305] Shut down subject session store");
	}
}
