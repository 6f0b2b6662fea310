/*
 * Encodes the two service regions as "domestic" and "overseas". They decode back through a static
 * map filled after the constants are constructed.
 */
package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.collections.MapsKt;

public enum ServiceRegion {
    DOMESTIC("domestic"),
    OVERSEAS("overseas"),
    ;

    private static final EnumEntries<ServiceRegion> $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String wireValue;

    ServiceRegion(String wireValue) {
        this.wireValue = wireValue;
    }

    public final String getWireValue() {
        return wireValue;
    }

    public static final ServiceRegion fromWireValue(String wireValue) {
        return Companion.fromWireValue(wireValue);
    }

    public static EnumEntries<ServiceRegion> getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Null returns null immediately, and any string other than the two exact wire values also
         * returns null. The result can therefore be null even for non-null input.
         */
        public final ServiceRegion fromWireValue(String wireValue) {
            return wireValue == null ? null : BY_WIRE.get(wireValue);
        }
    }

    /**
     * The static block below relies on this field being assigned first, which holds because Java
     * runs static initializers in textual order.
     */
    private static final Map<String, ServiceRegion> BY_WIRE = new LinkedHashMap<>(Math.max(MapsKt.mapCapacity(values().length), 16));
    public static final Companion Companion = new Companion();

    static {
        for (ServiceRegion item : ServiceRegion.values()) {
            BY_WIRE.put(item.wireValue, item);
        }
    }
}
