package com.telmelio.ability.tracking.protocol;

import unnamed.fb0;
import unnamed.kw2;

/**
 * Unlike the sibling enums, it has no wire string or lookup.
 */
public enum AutoTrackType {
    APP_LIFECYCLE,
    PAGE_VIEW,
    ELEMENT_INTERACT,
    ELEMENT_EXPOSURE,
    ;

    private static final fb0 $ENTRIES = kw2.m(values());

    public static fb0 getEntries() {
        return $ENTRIES;
    }
}
