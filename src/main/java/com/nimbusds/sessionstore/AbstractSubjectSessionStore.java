package com.nimbusds.sessionstore;

import com.nimbusds.tenants.manager.TenantContext;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstract base class for session stores that stores subject sessions as JSON
 * objects and implements common methods.
 */
public abstract class AbstractSubjectSessionStore implements SubjectSessionStore {
	
	
	@Override
	public int countSubjects(final TenantContext tenantCtx) {
		
		// The lambda may only capture effectively final locals, so the counter is a mutable
		// holder. It also stays correct if the consumer is called from several threads.
		final AtomicInteger counter = new AtomicInteger(0);
		
		// One is counted per subject handed to the consumer.
		getSubjects(subject -> counter.incrementAndGet(), tenantCtx);
		
		return counter.get();
	}
}
