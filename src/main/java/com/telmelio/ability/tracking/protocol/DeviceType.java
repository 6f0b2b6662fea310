/*
 * Pairs device form factors with wire strings and reverses the mapping through a static map filled
 * once the enum constants have been created.
 */
package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.collections.MapsKt;

public enum DeviceType {
    PHONE("phone"),
    TABLET("tablet"),
    DESKTOP("desktop"),
    OTHER("other"),
    ;

    private static final EnumEntries<DeviceType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String wireValue;

    DeviceType(String wireValue) {
        this.wireValue = wireValue;
    }

    public final String getWireValue() {
        return wireValue;
    }

    public static final DeviceType fromWireValue(String wireValue) {
        return Companion.fromWireValue(wireValue);
    }

    public static EnumEntries<DeviceType> getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        private Companion() {
        }

        public final DeviceType fromWireValue(String wireValue) {
            return wireValue == null ? null : BY_WIRE.get(wireValue);
        }
    }

    private static final Map<String, DeviceType> BY_WIRE = new LinkedHashMap<>(Math.max(MapsKt.mapCapacity(values().length), 16));
    public static final Companion Companion = new Companion();

    static {
        // Runs after BY_WIRE is assigned, since static initializers execute in source order. Each
        // put is keyed by the constant's wire value, so two constants sharing a string would leave
        // only the later one reachable by lookup.
        for (DeviceType item : DeviceType.values()) {
            BY_WIRE.put(item.wireValue, item);
        }
    }
}
