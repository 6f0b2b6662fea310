/*
 * Represents health status values carried as lowercase wire strings. Values convert out through
 * getWireValue and back through a map populated when the enum class initializes.
 */
package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.collections.MapsKt;

public enum MonitorStatus {
    OK("ok"),
    WARNING("warning"),
    ERROR("error"),
    UNKNOWN("unknown"),
    ;

    private static final EnumEntries<MonitorStatus> $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String wireValue;

    MonitorStatus(String wireValue) {
        this.wireValue = wireValue;
    }

    public final String getWireValue() {
        return wireValue;
    }

    public static final MonitorStatus fromWireValue(String wireValue) {
        return Companion.fromWireValue(wireValue);
    }

    public static EnumEntries<MonitorStatus> getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        private Companion() {
        }

        public final MonitorStatus fromWireValue(String wireValue) {
            // Lookup is exact: "warning" gives WARNING, but "Warning" or "warn" give null. Unlike
            // the UNKNOWN constant, a null result means the string matched nothing.
            return wireValue == null ? null : BY_WIRE.get(wireValue);
        }
    }

    private static final Map<String, MonitorStatus> BY_WIRE = new LinkedHashMap<>(Math.max(MapsKt.mapCapacity(values().length), 16));
    public static final Companion Companion = new Companion();

    static {
        // Iterates values() in declaration order, so the map holds OK, WARNING, ERROR, UNKNOWN in
        // that sequence.
        for (MonitorStatus item : MonitorStatus.values()) {
            BY_WIRE.put(item.wireValue, item);
        }
    }
}
