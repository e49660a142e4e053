package com.nimbusds.sessionstore.events;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.sessionstore.SubjectSession;
import com.nimbusds.tenants.manager.TID;

/**
 * Event announcing the removal of a subject session.
 */
public class SessionRemovedEvent extends SessionEvent {


    /**
     * Creates a new removed session event.
     *
     * @param sidKey   The secondary key of the removed subject session.
     *                 Cannot be {@code null}
     * @param session  The removed subject session. Cannot be {@code null}.
     * @param tenantID The tenant ID. May be {@code null}.
     */
    public SessionRemovedEvent(final Base64URL sidKey,
                               final SubjectSession session,
                               final TID tenantID) {

        // All three arguments are passed on unchanged, so the removed event carries the same key,
        // session and tenant as any other session event.
        super(sidKey, session, tenantID);
    }
}
