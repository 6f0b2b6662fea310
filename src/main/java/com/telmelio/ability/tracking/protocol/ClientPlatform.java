/*
 * Names the client platforms that can appear on the wire, each paired with a lowercase string.
 * Static initialization fills a string-to-constant map after the constants exist, and
 * fromWireValue looks strings up in it.
 */
package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.collections.MapsKt;

public enum ClientPlatform {
    ANDROID("android"),
    IOS("ios"),
    WEB("web"),
    SERVER("server"),
    UNKNOWN("unknown"),
    ;

    private static final EnumEntries<ClientPlatform> $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String wireValue;

    ClientPlatform(String wireValue) {
        this.wireValue = wireValue;
    }

    public final String getWireValue() {
        return wireValue;
    }

    public static final ClientPlatform fromWireValue(String wireValue) {
        return Companion.fromWireValue(wireValue);
    }

    public static EnumEntries<ClientPlatform> getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        private Companion() {
        }

        public final ClientPlatform fromWireValue(String wireValue) {
            // An unrecognized platform string comes back as null rather than UNKNOWN. Only the
            // literal "unknown" maps to UNKNOWN, so a caller wanting a default has to supply it
            // itself.
            return wireValue == null ? null : BY_WIRE.get(wireValue);
        }
    }

    private static final Map<String, ClientPlatform> BY_WIRE = new LinkedHashMap<>(Math.max(MapsKt.mapCapacity(values().length), 16));
    public static final Companion Companion = new Companion();

    static {
        for (ClientPlatform item : ClientPlatform.values()) {
            BY_WIRE.put(item.wireValue, item);
        }
    }
}
