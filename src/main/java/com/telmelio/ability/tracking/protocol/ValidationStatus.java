/*
 * Maps each event validation status to its lowercase wire string and back. The constructor stores
 * the string, and the static block fills BY_WIRE from values(). fromWireValue, whether called on
 * the enum or on its Companion, reads that map. Null or unknown strings resolve to null.
 */
package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.collections.MapsKt;

public enum ValidationStatus {
    VALID("valid"),
    STRUCTURAL_INVALID("structural_invalid"),
    UNSUPPORTED_TYPE("unsupported_type"),
    REJECTED("rejected");

    private static final EnumEntries<ValidationStatus> $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);
    private static final Map<String, ValidationStatus> BY_WIRE;
    private final String wireValue;

    // 按 wire 值建立反查表，容量至少为 16。
    static {
        ValidationStatus[] statuses = values();
        // Four constants give 4 / 0.75 + 1 = 6.3, which truncates to 6, so the floor of 16
        // applies.
        int expected = MapsKt.mapCapacity(statuses.length);
        int capacity = expected < 16 ? 16 : expected;
        Map<String, ValidationStatus> map = new LinkedHashMap<>(capacity);
        for (ValidationStatus status : statuses) {
            map.put(status.wireValue, status);
        }
        BY_WIRE = map;
    }

    ValidationStatus(String wireValue) {
        this.wireValue = wireValue;
    }

    public final String getWireValue() {
        return wireValue;
    }

    /**
     * "rejected" gives REJECTED. "structural-invalid" with a hyphen gives null, because the keys
     * use underscores and must match exactly.
     */
    public static final ValidationStatus fromWireValue(String value) {
        return Companion.fromWireValue(value);
    }

    public static EnumEntries<ValidationStatus> getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final ValidationStatus fromWireValue(String value) {
            if (value != null) {
                return BY_WIRE.get(value);
            }
            return null;
        }

        private Companion() {}
    }
}
