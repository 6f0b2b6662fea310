package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.fb0;
import unnamed.kw2;
import unnamed.w51;

/**
 * Only the exact strings "prod", "test" and "dev" parse; "production" would return null.
 */
public enum DeploymentEnvironment {
    PROD("prod"),
    TEST("test"),
    DEV("dev"),
    ;

    private static final fb0 $ENTRIES = kw2.m(values());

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

    public static fb0 getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Null or unmatched input returns null rather than a default environment.
         */
        public final DeploymentEnvironment fromWireValue(String wireValue) {
            return wireValue == null ? null : BY_WIRE.get(wireValue);
        }
    }

    private static final Map<String, DeploymentEnvironment> BY_WIRE = new LinkedHashMap<>(Math.max(w51.J(values().length), 16));
    public static final Companion Companion = new Companion();

    static {
        // Must follow the BY_WIRE initializer, because static initializers run in textual order.
        for (DeploymentEnvironment item : DeploymentEnvironment.values()) {
            BY_WIRE.put(item.wireValue, item);
        }
    }
}
