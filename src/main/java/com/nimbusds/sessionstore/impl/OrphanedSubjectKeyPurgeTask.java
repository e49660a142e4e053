package com.nimbusds.sessionstore.impl;

import java.util.Objects;
import java.util.TimerTask;

import net.jcip.annotations.Immutable;

/**
 * Subject session indexer orphaned subject key purge task.
 */
@Immutable
class OrphanedSubjectKeyPurgeTask extends TimerTask {


	/**
	 * The parent subject session store.
	 */
	private final InfinispanSubjectSessionStore sessionStore;


	/**
	 * Creates a new orphaned subject key purge task.
	 *
	 * @param sessionStore The parent subject session store. Must not be
	 *                     {@code null}.
	 */
	OrphanedSubjectKeyPurgeTask(final InfinispanSubjectSessionStore sessionStore) {

		// A null store is rejected here rather than on the first timer run.
		this.sessionStore = Objects.requireNonNull(sessionStore);
	}


	/**
	 * Each timer run delegates the whole purge to the parent store, so this task keeps no state of
	 * its own between runs.
	 */
	@Override
	public void run() {

		sessionStore.purgeOrphanedSubjectKeys();
	}
}
