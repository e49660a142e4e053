package com.nimbusds.sessionstore.impl;

import com.nimbusds.common.id.SID;

/**
 * Utilities concerning legacy subject session identifiers (without tenant
 * information).
 */
class LegacyUtils {


    /**
     * Checks if the specified subject session identifier is of the legacy
     * format (without tenant information).
     *
     * @param sid The subject session identifier to check. Must not be
     *            {@code null}.
     *
     * @return {@code true} if the subject session identifier is of the legacy
     *         format, else {@code false}.
     */
    static boolean isLegacySID(final SID sid) {

        // A legacy identifier carries no tenant part, which the code recognises by the absence of
        // a dot anywhere in the string form; any dot makes it non-legacy.
        return ! sid.toString().contains(".");
    }


    /**
     * Prevents public instantiation.
     */
    private LegacyUtils() { }
}
