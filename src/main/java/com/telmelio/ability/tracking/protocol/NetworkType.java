/*
 * Converts network connection kinds between enum constants and wire strings like "wifi" or "4g".
 * Each string is stored on its constant and reversed through a static lookup map.
 */
package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.collections.MapsKt;

public enum NetworkType {
    WIFI("wifi"),
    /**
     * The cellular wire strings lack the TYPE_ prefix carried by the constant names. So "4g"
     * resolves to TYPE_4G only through fromWireValue, while valueOf("4g") throws
     * IllegalArgumentException.
     */
    TYPE_2G("2g"),
    TYPE_3G("3g"),
    TYPE_4G("4g"),
    TYPE_5G("5g"),
    ETHERNET("ethernet"),
    UNKNOWN("unknown"),
    ;

    private static final EnumEntries<NetworkType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String wireValue;

    NetworkType(String wireValue) {
        this.wireValue = wireValue;
    }

    public final String getWireValue() {
        return wireValue;
    }

    public static final NetworkType fromWireValue(String wireValue) {
        return Companion.fromWireValue(wireValue);
    }

    public static EnumEntries<NetworkType> getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        private Companion() {
        }

        public final NetworkType fromWireValue(String wireValue) {
            return wireValue == null ? null : BY_WIRE.get(wireValue);
        }
    }

    private static final Map<String, NetworkType> BY_WIRE = new LinkedHashMap<>(Math.max(MapsKt.mapCapacity(values().length), 16));
    public static final Companion Companion = new Companion();

    static {
        for (NetworkType item : NetworkType.values()) {
            BY_WIRE.put(item.wireValue, item);
        }
    }
}
