package com.telmelio.ability.tracking.transport;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

public enum ClientAction {
    DELETE_BATCH,
    RETRY_BACKOFF,
    SPLIT_BATCH,
    DEAD_LETTER;

    /**
     * Built once from values(), so the list follows declaration order.
     */
    private static final EnumEntries<ClientAction> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ClientAction> getEntries() {
        return ENTRIES;
    }
}
