/*
 * Names storage outcomes reported for events, each tied to a wire string. A static map built after
 * the constants exist turns received strings back into constants.
 */
package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.collections.MapsKt;

public enum EventStorageStatus {
    STORED_WITH_ERRORS("stored_with_errors"),
    REJECTED("rejected"),
    ;

    private static final EnumEntries<EventStorageStatus> $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String wireValue;

    EventStorageStatus(String wireValue) {
        this.wireValue = wireValue;
    }

    public final String getWireValue() {
        return wireValue;
    }

    public static final EventStorageStatus fromWireValue(String wireValue) {
        return Companion.fromWireValue(wireValue);
    }

    public static EnumEntries<EventStorageStatus> getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Only the two strings "stored_with_errors" and "rejected" resolve. Every other value,
         * including null, yields null, so null here means the input matched neither outcome.
         */
        public final EventStorageStatus fromWireValue(String wireValue) {
            return wireValue == null ? null : BY_WIRE.get(wireValue);
        }
    }

    private static final Map<String, EventStorageStatus> BY_WIRE = new LinkedHashMap<>(Math.max(MapsKt.mapCapacity(values().length), 16));
    public static final Companion Companion = new Companion();

    static {
        for (EventStorageStatus item : EventStorageStatus.values()) {
            BY_WIRE.put(item.wireValue, item);
        }
    }
}
