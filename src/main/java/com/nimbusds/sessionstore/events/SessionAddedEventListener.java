package com.nimbusds.sessionstore.events;

/**
 * Listener for {@link SessionAddedEvent subject session additions}.
 */
public interface SessionAddedEventListener {

 /**
  * Called once for each added subject session.
  */
 void notify(final SessionAddedEvent event);
}
