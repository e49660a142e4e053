package com.nimbusds.sessionstore.impl.externalizers;

import com.nimbusds.common.store.StoreException;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.sessionstore.impl.Loggers;
import com.nimbusds.sessionstore.impl.SubjectKey;
import com.nimbusds.sessionstore.impl.externalizers.json.SubjectKeyExternalizer;
import com.nimbusds.sessionstore.impl.externalizers.json.SubjectSessionExternalizer;
import com.nimbusds.tenants.manager.TID;

import java.util.Map;

import org.infinispan.commons.marshall.AdvancedExternalizer;
import org.infinispan.commons.marshall.Marshaller;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Externalizer registration.
 */
public class ExternalizerRegistration {


	/**
	 * Registers the Infinispan externalizers for the built-in session store
	 * classes programmatically, except if they are registered via the
	 * Infinispan XML configuration file.
	 *
	 * @param cacheManager The embedded cache manager. Must not be
	 *                     {@code null}.
	 */
	public static void register(final EmbeddedCacheManager cacheManager) {

		// This map is the one held by the configuration, so entries put here register the
		// externalizers in place.
		Map<Integer, AdvancedExternalizer<?>> exts = cacheManager.getCacheManagerConfiguration().serialization().advancedExternalizers();

		// SubjectKey
		if (exts.get(SubjectKeyExternalizer.ID) instanceof SubjectKeyExternalizer) {
			// An externalizer already under this ID of the right class came from the XML file; it
			// is kept, not replaced.
			Loggers.MAIN_LOG.info("[SS0500] Infinispan externalizer for SubjectKey already registered via XML");
		} else {
			// Any other externalizer found under this ID is overwritten.
			exts.put(SubjectKeyExternalizer.ID, new SubjectKeyExternalizer());
			Loggers.MAIN_LOG.info("[SS0501] Registered Infinispan externalizer for SubjectKey programmatically");
		}

		// SubjectSession
		if (exts.get(SubjectSessionExternalizer.ID) instanceof SubjectSessionExternalizer) {
			Loggers.MAIN_LOG.info("[SS0502] Infinispan externalizer for SubjectSession already registered via XML");
		} else {
			// Same rule as for SubjectKey: ID 10101 is taken over unless the XML already bound it
			// to this class.
			exts.put(SubjectSessionExternalizer.ID, new SubjectSessionExternalizer());
			Loggers.MAIN_LOG.info("[SS0503] Registered Infinispan externalizer for SubjectSession programmatically");
		}
	}


	/**
	 * Ensures that instances of the built-in session store classes are
	 * marshallable by Infinispan. If any of the classes are not correctly
	 * registered a {@link StoreException} will be thrown.
	 *
	 * @param cacheManager The embedded cache manager. Must not be
	 *                     {@code null}.
	 *
	 * @throws StoreException If any of the classes are not correctly
	 *                        registered.
	 */
	public static void ensureClassesAreMarshallable(final EmbeddedCacheManager cacheManager)
		throws StoreException {

		Marshaller marshaller = cacheManager.getCacheManagerConfiguration().serialization().marshaller();

		// Without a marshaller the check is skipped and no exception is thrown, so startup
		// continues unverified.
		if (marshaller == null) {
			Loggers.MAIN_LOG.warn("[SS0506] Infinispan marshaller not available");
			return; // give up
		}

		try {
			// Sample instances are enough here; only marshallability is tested, nothing is stored.
			if (! marshaller.isMarshallable(new SubjectKey(new Subject("test-subject"), 1, new TID()))) {
				String msg = "Infinispan externalizer for SubjectKey not registered or incorrectly registered";
				Loggers.MAIN_LOG.fatal("[SS0504] {}", msg);
				throw new StoreException(msg);
			}

			if (! marshaller.isMarshallable(new SubjectSession(new Subject("alice")))) {
				String msg = "Infinispan externalizer for SubjectSession not registered or incorrectly registered";
				Loggers.MAIN_LOG.fatal("[SS0505] {}", msg);
				throw new StoreException(msg);
			}

		} catch (StoreException e) {
			// Rethrown as is so the specific message above is not wrapped a second time.
			throw e;
		} catch (Exception e) {
			// Any other failure from the marshaller is reported as a StoreException, keeping the
			// declared contract.
			throw new StoreException(e.getMessage(), e);
		}
	}


	/**
	 * Prevents public instantiation.
	 */
	private ExternalizerRegistration() { }
}
