package com.telmelio.ability.tracking.protocol;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Unlike the sibling enums, it has no wire string or lookup.
 */
public enum AutoTrackType {
    APP_LIFECYCLE,
    PAGE_VIEW,
    ELEMENT_INTERACT,
    ELEMENT_EXPOSURE,
    ;

    private static final EnumEntries<AutoTrackType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<AutoTrackType> getEntries() {
        return $ENTRIES;
    }
}
