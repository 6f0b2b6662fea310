package com.telmelio.ability.tracking.transport;

import unnamed.EnumEntryFactory;
import unnamed.EnumEntryList;

public enum ClientAction {
    DELETE_BATCH,
    RETRY_BACKOFF,
    SPLIT_BATCH,
    DEAD_LETTER;

    /**
     * Built once from values(), so the list follows declaration order.
     */
    private static final EnumEntryList ENTRIES = EnumEntryFactory.create(values());

    public static EnumEntryList getEntries() {
        return ENTRIES;
    }
}
