/*
 * Ties identity kinds to wire strings that differ from the constant names. Received strings
 * resolve back to constants through a map built at class initialization.
 */
package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.collections.MapsKt;

public enum IdentityType {
    /**
     * Wire values are not derived from names: ANONYMOUS_ID is sent as "anonymous", LOGIN_ID as
     * "account" and CUSTOM as "external". Because of this, valueOf cannot parse wire input and
     * fromWireValue is the way to decode it.
     */
    ANONYMOUS_ID("anonymous"),
    LOGIN_ID("account"),
    CUSTOM("external"),
    ;

    private static final EnumEntries<IdentityType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String wireValue;

    IdentityType(String wireValue) {
        this.wireValue = wireValue;
    }

    public final String getWireValue() {
        return wireValue;
    }

    public static final IdentityType fromWireValue(String wireValue) {
        return Companion.fromWireValue(wireValue);
    }

    public static EnumEntries<IdentityType> getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        private Companion() {
        }

        public final IdentityType fromWireValue(String wireValue) {
            return wireValue == null ? null : BY_WIRE.get(wireValue);
        }
    }

    private static final Map<String, IdentityType> BY_WIRE = new LinkedHashMap<>(Math.max(MapsKt.mapCapacity(values().length), 16));
    public static final Companion Companion = new Companion();

    static {
        for (IdentityType item : IdentityType.values()) {
            BY_WIRE.put(item.wireValue, item);
        }
    }
}
