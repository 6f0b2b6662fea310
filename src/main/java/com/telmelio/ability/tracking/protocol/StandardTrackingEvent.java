/*
 * Pairs each standard event constant with its lowercase wire string and turns wire strings back
 * into constants. The constructor stores the string. The static block then indexes every constant
 * by that string in BY_WIRE. Both fromWireValue entry points read that map through the Companion,
 * and the static one simply delegates to it.
 */
package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.collections.MapsKt;

// 标准事件名（wire 值）与枚举的对应表。
public enum StandardTrackingEvent {
    PAGE_VIEWED("page_viewed"),
    PAGE_LEFT("page_left"),
    SESSION_STARTED("session_started"),
    SESSION_HEARTBEAT("session_heartbeat"),
    FEATURE_USED("feature_used"),
    AUTH_ACTION("auth_action"),
    USER_REGISTERED("user_registered"),
    ELEMENT_INTERACTED("element_interacted"),
    MONITOR_SIGNAL_REPORTED("monitor_signal_reported");

    private static final EnumEntries<StandardTrackingEvent> $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);
    /**
     * Filled only in the static block and only read after that. Nine constants give a computed
     * capacity of 9 / 0.75 + 1 = 13, so the floor of 16 is used.
     */
    private static final Map<String, StandardTrackingEvent> BY_WIRE;
    private final String wireValue;

    // 按 wire 值建立反查表，容量至少为 16。
    static {
        StandardTrackingEvent[] events = values();
        int expected = MapsKt.mapCapacity(events.length);
        int capacity = expected < 16 ? 16 : expected;
        Map<String, StandardTrackingEvent> map = new LinkedHashMap<>(capacity);
        for (StandardTrackingEvent event : events) {
            // If two constants ever shared a wire string, the later one in declaration order would
            // replace the earlier one in the map.
            map.put(event.wireValue, event);
        }
        BY_WIRE = map;
    }

    StandardTrackingEvent(String wireValue) {
        this.wireValue = wireValue;
    }

    // 非标名返 null。
    public static final StandardTrackingEvent fromWireValue(String value) {
        // Keys are wire strings, not constant names. "page_viewed" gives PAGE_VIEWED, while
        // "PAGE_VIEWED" or null gives null.
        return Companion.fromWireValue(value);
    }

    public static EnumEntries<StandardTrackingEvent> getEntries() {
        return $ENTRIES;
    }

    public final String getWireValue() {
        return wireValue;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final StandardTrackingEvent fromWireValue(String value) {
            if (value != null) {
                return BY_WIRE.get(value);
            }
            return null;
        }

        private Companion() {}
    }
}
