/*
 * Maps four authentication steps to lowercase wire strings and back. The constructor stores each
 * string, class initialization then copies every constant into the BY_WIRE map, and both
 * fromWireValue entry points read that map.
 */
package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.collections.MapsKt;

public enum AuthAction {
    LOGIN("login"),
    REGISTER("register"),
    LOGOUT("logout"),
    REFRESH("refresh"),
    ;

    private static final EnumEntries<AuthAction> $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String wireValue;

    AuthAction(String wireValue) {
        this.wireValue = wireValue;
    }

    public final String getWireValue() {
        return wireValue;
    }

    /**
     * Delegates to the Companion instance, so the static form and Companion.fromWireValue always
     * agree. For example "refresh" gives REFRESH, while "REFRESH" or "" give null because the
     * lookup is exact.
     */
    public static final AuthAction fromWireValue(String wireValue) {
        return Companion.fromWireValue(wireValue);
    }

    public static EnumEntries<AuthAction> getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        private Companion() {
        }

        public final AuthAction fromWireValue(String wireValue) {
            return wireValue == null ? null : BY_WIRE.get(wireValue);
        }
    }

    private static final Map<String, AuthAction> BY_WIRE = new LinkedHashMap<>(Math.max(MapsKt.mapCapacity(values().length), 16));
    public static final Companion Companion = new Companion();

    static {
        for (AuthAction item : AuthAction.values()) {
            BY_WIRE.put(item.wireValue, item);
        }
    }
}
