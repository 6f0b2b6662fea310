/*
 * Pairs each event kind with the wire string sent for it and resolves wire strings back to
 * constants through BY_WIRE, which the static block fills from values(). Constant names do not
 * match their wire strings here. Conversion must therefore go through getWireValue and
 * fromWireValue, not through name() or valueOf().
 */
package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.collections.MapsKt;

public enum TrackingEventType {
    /**
     * TRACK travels as "event", so fromWireValue("track") yields null. Likewise, the PROFILE_ and
     * ITEM_ kinds travel with user_profile_ and entity_ prefixes.
     */
    TRACK("event"),
    TRACK_SIGNUP("identity_signup"),
    TRACK_ID_BIND("identity_bind"),
    TRACK_ID_UNBIND("identity_unbind"),
    PROFILE_SET("user_profile_set"),
    PROFILE_SET_ONCE("user_profile_set_once"),
    PROFILE_INCREMENT("user_profile_increment"),
    PROFILE_APPEND("user_profile_append"),
    PROFILE_UNSET("user_profile_unset"),
    PROFILE_DELETE("user_profile_delete"),
    ITEM_SET("entity_set"),
    ITEM_DELETE("entity_delete");

    private static final EnumEntries<TrackingEventType> $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);
    private static final Map<String, TrackingEventType> BY_WIRE;
    private final String wireValue;

    // 按 wire 值建立反查表，容量至少为 16。
    static {
        TrackingEventType[] types = values();
        // Twelve constants give 12 / 0.75 + 1 = 17, just above the floor, so 17 is used.
        int expected = MapsKt.mapCapacity(types.length);
        int capacity = expected < 16 ? 16 : expected;
        Map<String, TrackingEventType> map = new LinkedHashMap<>(capacity);
        for (TrackingEventType type : types) {
            map.put(type.wireValue, type);
        }
        BY_WIRE = map;
    }

    TrackingEventType(String wireValue) {
        this.wireValue = wireValue;
    }

    public final String getWireValue() {
        return wireValue;
    }

    public static final TrackingEventType fromWireValue(String value) {
        return Companion.fromWireValue(value);
    }

    public static EnumEntries<TrackingEventType> getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final TrackingEventType fromWireValue(String value) {
            // Null and unknown strings both return null. The result alone cannot tell a missing
            // type from an unsupported one.
            if (value != null) {
                return BY_WIRE.get(value);
            }
            return null;
        }

        private Companion() {}
    }
}
