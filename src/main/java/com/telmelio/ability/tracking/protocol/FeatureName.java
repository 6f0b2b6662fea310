/*
 * Maps product feature identifiers to snake_case wire strings and back. Each constant stores its
 * string, and a static map serves the reverse lookup used by fromWireValue.
 */
package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.collections.MapsKt;

public enum FeatureName {
    INSTANT_EXPERIENCE("instant_experience"),
    QUICK_START("quick_start"),
    CLOUD_SERVICE("cloud_service"),
    OTHER("other"),
    ;

    private static final EnumEntries<FeatureName> $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String wireValue;

    FeatureName(String wireValue) {
        this.wireValue = wireValue;
    }

    public final String getWireValue() {
        return wireValue;
    }

    public static final FeatureName fromWireValue(String wireValue) {
        return Companion.fromWireValue(wireValue);
    }

    /**
     * Returns the constants in declaration order, the same order in which they were put into
     * BY_WIRE.
     */
    public static EnumEntries<FeatureName> getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        private Companion() {
        }

        public final FeatureName fromWireValue(String wireValue) {
            // A missing or unknown feature string yields null, not OTHER. For example
            // "quick_start" resolves to QUICK_START, but "quickStart" matches no key.
            return wireValue == null ? null : BY_WIRE.get(wireValue);
        }
    }

    private static final Map<String, FeatureName> BY_WIRE = new LinkedHashMap<>(Math.max(MapsKt.mapCapacity(values().length), 16));
    public static final Companion Companion = new Companion();

    static {
        for (FeatureName item : FeatureName.values()) {
            BY_WIRE.put(item.wireValue, item);
        }
    }
}
