/*
 * Maps each traffic source constant to its lowercase wire string and back. The constructor stores
 * the string, and the static block indexes all six constants by it in BY_WIRE. fromWireValue,
 * whether called on the enum or on its Companion, answers from that map and returns null for null
 * or unlisted input.
 */
package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.collections.MapsKt;

public enum TrafficChannel {
    DIRECT("direct"),
    BAIDU("baidu"),
    ORGANIC("organic"),
    REFERRAL("referral"),
    CAMPAIGN("campaign"),
    OTHER("other");

    private static final EnumEntries<TrafficChannel> $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);
    private static final Map<String, TrafficChannel> BY_WIRE;
    private final String wireValue;

    // 按 wire 值建立反查表，容量至少为 16。
    static {
        TrafficChannel[] channels = values();
        // Six constants give 6 / 0.75 + 1 = 9, which is below the floor, so the map starts at 16.
        int expected = MapsKt.mapCapacity(channels.length);
        int capacity = expected < 16 ? 16 : expected;
        Map<String, TrafficChannel> map = new LinkedHashMap<>(capacity);
        for (TrafficChannel channel : channels) {
            map.put(channel.wireValue, channel);
        }
        BY_WIRE = map;
    }

    TrafficChannel(String wireValue) {
        this.wireValue = wireValue;
    }

    public final String getWireValue() {
        return wireValue;
    }

    /**
     * "baidu" gives BAIDU. An unlisted source string gives null, not OTHER, so any fallback to
     * OTHER is left to the caller.
     */
    public static final TrafficChannel fromWireValue(String wireValue) {
        return Companion.fromWireValue(wireValue);
    }

    public static EnumEntries<TrafficChannel> getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final TrafficChannel fromWireValue(String wireValue) {
            if (wireValue != null) {
                return BY_WIRE.get(wireValue);
            }
            return null;
        }

        private Companion() {}
    }
}
