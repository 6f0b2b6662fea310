/*
 * Converts between deployment environments and their short wire strings "prod", "test" and "dev".
 * Output uses the stored string and input goes through a prebuilt lookup map.
 */
package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.collections.MapsKt;

public enum DeploymentEnvironment {
    PROD("prod"),
    TEST("test"),
    DEV("dev"),
    ;

    private static final EnumEntries<DeploymentEnvironment> $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String wireValue;

    DeploymentEnvironment(String wireValue) {
        this.wireValue = wireValue;
    }

    public final String getWireValue() {
        return wireValue;
    }

    public static final DeploymentEnvironment fromWireValue(String wireValue) {
        return Companion.fromWireValue(wireValue);
    }

    public static EnumEntries<DeploymentEnvironment> getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        private Companion() {
        }

        public final DeploymentEnvironment fromWireValue(String wireValue) {
            return wireValue == null ? null : BY_WIRE.get(wireValue);
        }
    }

    /**
     * The capacity passed is at least 16, which with the default load factor holds twelve entries,
     * so filling three constants never resizes the map. LinkedHashMap keeps the entries in
     * declaration order.
     */
    private static final Map<String, DeploymentEnvironment> BY_WIRE = new LinkedHashMap<>(Math.max(MapsKt.mapCapacity(values().length), 16));
    public static final Companion Companion = new Companion();

    static {
        for (DeploymentEnvironment item : DeploymentEnvironment.values()) {
            BY_WIRE.put(item.wireValue, item);
        }
    }
}
