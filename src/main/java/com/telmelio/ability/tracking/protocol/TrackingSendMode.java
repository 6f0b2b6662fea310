package com.telmelio.ability.tracking.protocol;

import unnamed.fb0;
import unnamed.kw2;

/** SDK 送出模式。 */
public enum TrackingSendMode {
    /**
     * These constants have no wire value. name() and ordinal change if constants are renamed or
     * reordered.
     */
    AUTO_BATCH,
    IMMEDIATE,
    MANUAL_FLUSH;

    private static final fb0 $ENTRIES = kw2.m(values());

    public static fb0 getEntries() {
        return $ENTRIES;
    }
}
