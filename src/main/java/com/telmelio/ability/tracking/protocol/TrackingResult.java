/*
 * Maps each outcome constant to its lowercase wire string and back. The constructor stores the
 * string, and the static block fills BY_WIRE from values(). fromWireValue, whether called on the
 * enum or on its Companion, reads that map. UNKNOWN is an ordinary constant, so an unrecognized
 * string still resolves to null rather than to UNKNOWN.
 */
package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.collections.MapsKt;

public enum TrackingResult {
    SUCCESS("success"),
    FAILURE("failure"),
    CANCEL("cancel"),
    TIMEOUT("timeout"),
    UNKNOWN("unknown");

    private static final EnumEntries<TrackingResult> $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);
    private static final Map<String, TrackingResult> BY_WIRE;
    private final String wireValue;

    // 按 wire 值建立反查表，容量至少为 16。
    static {
        TrackingResult[] results = values();
        // Five constants give 5 / 0.75 + 1 = 7.7, which truncates to 7, so the floor of 16
        // applies.
        int expected = MapsKt.mapCapacity(results.length);
        int capacity = expected < 16 ? 16 : expected;
        Map<String, TrackingResult> map = new LinkedHashMap<>(capacity);
        for (TrackingResult result : results) {
            map.put(result.wireValue, result);
        }
        BY_WIRE = map;
    }

    TrackingResult(String wireValue) {
        this.wireValue = wireValue;
    }

    public final String getWireValue() {
        return wireValue;
    }

    /**
     * "timeout" gives TIMEOUT. Null, and any string outside the five wire values, gives null.
     */
    public static final TrackingResult fromWireValue(String value) {
        return Companion.fromWireValue(value);
    }

    public static EnumEntries<TrackingResult> getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final TrackingResult fromWireValue(String value) {
            if (value != null) {
                return BY_WIRE.get(value);
            }
            return null;
        }

        private Companion() {}
    }
}
