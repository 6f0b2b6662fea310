/*
 * Encodes two durability levels, "queued" and "file_fsync", as wire strings. getWireValue writes
 * the string out, and fromWireValue reads it back through a map built during class initialization.
 */
package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.collections.MapsKt;

public enum DurabilityLevel {
    QUEUED("queued"),
    FILE_FSYNC("file_fsync"),
    ;

    private static final EnumEntries<DurabilityLevel> $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String wireValue;

    DurabilityLevel(String wireValue) {
        this.wireValue = wireValue;
    }

    public final String getWireValue() {
        return wireValue;
    }

    /**
     * Static shortcut to Companion.fromWireValue. For "file_fsync" it returns FILE_FSYNC, while
     * "FILE_FSYNC", the constant name rather than the wire value, returns null.
     */
    public static final DurabilityLevel fromWireValue(String wireValue) {
        return Companion.fromWireValue(wireValue);
    }

    public static EnumEntries<DurabilityLevel> getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        private Companion() {
        }

        public final DurabilityLevel fromWireValue(String wireValue) {
            return wireValue == null ? null : BY_WIRE.get(wireValue);
        }
    }

    private static final Map<String, DurabilityLevel> BY_WIRE = new LinkedHashMap<>(Math.max(MapsKt.mapCapacity(values().length), 16));
    public static final Companion Companion = new Companion();

    static {
        for (DurabilityLevel item : DurabilityLevel.values()) {
            BY_WIRE.put(item.wireValue, item);
        }
    }
}
