package com.nimbusds.sessionstore;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstract base class for session stores that stores subject sessions as JSON
 * objects and implements common methods.
 */
public abstract class AbstractSubjectSessionStore implements SubjectSessionStore {
	
	
	/**
	 * The session configuration.
	 */
	protected final Configuration config;
	
	
	/**
	 * Creates a new abstract subject session store.
	 *
	 * @param config The session configuration. Must not be {@code null}.
	 */
	protected AbstractSubjectSessionStore(final Configuration config) {
		// A store cannot exist without a configuration, so `getConfiguration()` never returns
		// null.
		if (config == null) {
			throw new IllegalArgumentException("The session configuration must not be null");
		}
		this.config = config;
	}
	
	
	@Override
	public Configuration getConfiguration() {
		return config;
	}
	
	
	@Override
	public int countSubjects() {
		
		// The lambda may only capture effectively final locals, so the counter is a mutable
		// holder. It also stays correct if the consumer is called from several threads.
		final AtomicInteger counter = new AtomicInteger(0);
		
		// One is counted per subject handed to the consumer.
		getSubjects(subject -> counter.incrementAndGet());
		
		return counter.get();
	}
}
