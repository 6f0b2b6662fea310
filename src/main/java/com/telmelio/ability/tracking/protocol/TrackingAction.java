/*
 * Maps each user action constant to its lowercase wire string and back. The constructor stores the
 * string, and the static block fills BY_WIRE from values(). fromWireValue, whether called on the
 * enum or on its Companion, answers from that map. A string that is not one of the six wire values
 * resolves to null.
 */
package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.collections.MapsKt;

public enum TrackingAction {
    START("start"),
    CLICK("click"),
    EXPOSURE("exposure"),
    HOVER("hover"),
    INPUT("input"),
    SUBMIT("submit");

    private static final EnumEntries<TrackingAction> $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);
    private static final Map<String, TrackingAction> BY_WIRE;
    private final String wireValue;

    // 按 wire 值建立反查表，容量至少为 16。
    static {
        TrackingAction[] actions = values();
        int expected = MapsKt.mapCapacity(actions.length);
        // Six constants give 6 / 0.75 + 1 = 9, which is below the floor, so the map starts at 16.
        int capacity = expected < 16 ? 16 : expected;
        Map<String, TrackingAction> map = new LinkedHashMap<>(capacity);
        for (TrackingAction action : actions) {
            map.put(action.wireValue, action);
        }
        BY_WIRE = map;
    }

    TrackingAction(String wireValue) {
        this.wireValue = wireValue;
    }

    public static final TrackingAction fromWireValue(String value) {
        return Companion.fromWireValue(value);
    }

    public static EnumEntries<TrackingAction> getEntries() {
        return $ENTRIES;
    }

    public final String getWireValue() {
        return wireValue;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final TrackingAction fromWireValue(String value) {
            // A null argument returns null directly without touching the map. Any other string
            // must match a wire value exactly, including case.
            if (value != null) {
                return BY_WIRE.get(value);
            }
            return null;
        }

        private Companion() {}
    }
}
