/*
 * Maps user interaction kinds such as click and exposure to lowercase wire strings. The
 * constructor stores each string, and a static map filled after construction reverses the mapping.
 */
package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.collections.MapsKt;

public enum InteractionAction {
    CLICK("click"),
    HOVER("hover"),
    EXPOSURE("exposure"),
    INPUT("input"),
    SUBMIT("submit"),
    ;

    private static final EnumEntries<InteractionAction> $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String wireValue;

    InteractionAction(String wireValue) {
        this.wireValue = wireValue;
    }

    public final String getWireValue() {
        return wireValue;
    }

    public static final InteractionAction fromWireValue(String wireValue) {
        return Companion.fromWireValue(wireValue);
    }

    public static EnumEntries<InteractionAction> getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Reads the shared BY_WIRE map without modifying it. "submit" returns SUBMIT, null
         * short-circuits to null, and any string outside the five wire values also returns null.
         */
        public final InteractionAction fromWireValue(String wireValue) {
            return wireValue == null ? null : BY_WIRE.get(wireValue);
        }
    }

    private static final Map<String, InteractionAction> BY_WIRE = new LinkedHashMap<>(Math.max(MapsKt.mapCapacity(values().length), 16));
    public static final Companion Companion = new Companion();

    static {
        for (InteractionAction item : InteractionAction.values()) {
            BY_WIRE.put(item.wireValue, item);
        }
    }
}
