/*
 * Lists three send modes as bare constants, with no wire strings or lookup map. getEntries returns
 * them in declaration order.
 */
package com.telmelio.ability.tracking.protocol;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** SDK 送出模式。 */
public enum TrackingSendMode {
    AUTO_BATCH,
    IMMEDIATE,
    MANUAL_FLUSH;

    private static final EnumEntries<TrackingSendMode> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<TrackingSendMode> getEntries() {
        return $ENTRIES;
    }
}
