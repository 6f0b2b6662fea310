/*
 * Translates sign-in methods between enum constants and wire strings such as "qr_code". Each
 * constant carries its string, and a map built once at class load turns incoming strings back into
 * constants.
 */
package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.collections.MapsKt;

public enum AuthMethod {
    QR_CODE("qr_code"),
    PASSWORD("password"),
    SMS("sms"),
    OAUTH("oauth"),
    OTHER("other"),
    ;

    private static final EnumEntries<AuthMethod> $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String wireValue;

    AuthMethod(String wireValue) {
        this.wireValue = wireValue;
    }

    public final String getWireValue() {
        return wireValue;
    }

    public static final AuthMethod fromWireValue(String wireValue) {
        return Companion.fromWireValue(wireValue);
    }

    public static EnumEntries<AuthMethod> getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        private Companion() {
        }

        public final AuthMethod fromWireValue(String wireValue) {
            // Null input returns null before the map is touched, and any other string must match
            // exactly. So "sms" yields SMS, but "SMS" or "qr-code" yield null, never OTHER.
            return wireValue == null ? null : BY_WIRE.get(wireValue);
        }
    }

    private static final Map<String, AuthMethod> BY_WIRE = new LinkedHashMap<>(Math.max(MapsKt.mapCapacity(values().length), 16));
    public static final Companion Companion = new Companion();

    static {
        for (AuthMethod item : AuthMethod.values()) {
            BY_WIRE.put(item.wireValue, item);
        }
    }
}
