package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.fb0;
import unnamed.kw2;
import unnamed.w51;

/**
 * Each constant is sent and parsed as its lowercase wireValue, not its name().
 */
public enum AuthAction {
    LOGIN("login"),
    REGISTER("register"),
    LOGOUT("logout"),
    REFRESH("refresh"),
    ;

    private static final fb0 $ENTRIES = kw2.m(values());

    private final String wireValue;

    AuthAction(String wireValue) {
        this.wireValue = wireValue;
    }

    public final String getWireValue() {
        return wireValue;
    }

    public static final AuthAction fromWireValue(String wireValue) {
        return Companion.fromWireValue(wireValue);
    }

    public static fb0 getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        private Companion() {
        }

        public final AuthAction fromWireValue(String wireValue) {
            // Exact, case-sensitive match; null or an unknown string returns null instead of
            // throwing.
            return wireValue == null ? null : BY_WIRE.get(wireValue);
        }
    }

    private static final Map<String, AuthAction> BY_WIRE = new LinkedHashMap<>(Math.max(w51.J(values().length), 16));
    public static final Companion Companion = new Companion();

    static {
        // Wire values must stay unique; a duplicate would replace the earlier constant here.
        for (AuthAction item : AuthAction.values()) {
            BY_WIRE.put(item.wireValue, item);
        }
    }
}
