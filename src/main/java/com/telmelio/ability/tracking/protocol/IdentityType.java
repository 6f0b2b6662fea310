package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.fb0;
import unnamed.kw2;
import unnamed.w51;

/**
 * Constant names differ from wire values: LOGIN_ID is "account", CUSTOM is "external"; use
 * getWireValue, not name().
 */
public enum IdentityType {
    ANONYMOUS_ID("anonymous"),
    LOGIN_ID("account"),
    CUSTOM("external"),
    ;

    private static final fb0 $ENTRIES = kw2.m(values());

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

    public static fb0 getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Matches wire strings only, so "LOGIN_ID" or "login_id" returns null.
         */
        public final IdentityType fromWireValue(String wireValue) {
            return wireValue == null ? null : BY_WIRE.get(wireValue);
        }
    }

    private static final Map<String, IdentityType> BY_WIRE = new LinkedHashMap<>(Math.max(w51.J(values().length), 16));
    public static final Companion Companion = new Companion();

    static {
        // Keys are the wire strings, not the constant names.
        for (IdentityType item : IdentityType.values()) {
            BY_WIRE.put(item.wireValue, item);
        }
    }
}
