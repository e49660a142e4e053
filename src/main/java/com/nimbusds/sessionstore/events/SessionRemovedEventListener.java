package com.nimbusds.sessionstore.events;

/**
 * Listener for {@link SessionRemovedEvent subject session removals}.
 */
public interface SessionRemovedEventListener {

 /**
  * Called once for each removed subject session.
  */
 void notify(final SessionRemovedEvent event);
}
