/*
 * Maps each way an event was produced to its lowercase wire string and back. The constructor
 * stores the string, and the static block indexes all four constants by it in BY_WIRE.
 * fromWireValue, whether called on the enum or on its Companion, answers from that map and returns
 * null for anything else.
 */
package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.collections.MapsKt;

public enum TrackingLibMethod {
    CODE("code"),
    AUTO("auto"),
    MANUAL("manual"),
    IMPORT("import");

    private static final EnumEntries<TrackingLibMethod> $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);
    private static final Map<String, TrackingLibMethod> BY_WIRE;
    private final String wireValue;

    // 按 wire 值建立反查表，容量至少为 16。
    static {
        TrackingLibMethod[] methods = values();
        // Four constants give 4 / 0.75 + 1 = 6.3, which truncates to 6, so the floor of 16
        // applies.
        int expected = MapsKt.mapCapacity(methods.length);
        int capacity = expected < 16 ? 16 : expected;
        Map<String, TrackingLibMethod> map = new LinkedHashMap<>(capacity);
        for (TrackingLibMethod method : methods) {
            map.put(method.wireValue, method);
        }
        BY_WIRE = map;
    }

    TrackingLibMethod(String wireValue) {
        this.wireValue = wireValue;
    }

    public final String getWireValue() {
        return wireValue;
    }

    /**
     * "import" gives IMPORT. Case matters, so "Import" gives null.
     */
    public static final TrackingLibMethod fromWireValue(String value) {
        return Companion.fromWireValue(value);
    }

    public static EnumEntries<TrackingLibMethod> getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final TrackingLibMethod fromWireValue(String value) {
            if (value != null) {
                return BY_WIRE.get(value);
            }
            return null;
        }

        private Companion() {}
    }
}
