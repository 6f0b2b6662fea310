/*
 * Lists the data types a property value may declare, each with a wire string. Strings decode back
 * into constants through a map filled once during class initialization.
 */
package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.collections.MapsKt;

public enum PropertyDataType {
    STRING("string"),
    NUMBER("number"),
    INTEGER("integer"),
    BOOLEAN("boolean"),
    DATETIME("datetime"),
    /**
     * These two carry the snake_case wire strings "string_list" and "object_array". Decoding
     * "stringList" or "STRING_LIST" therefore returns null from fromWireValue.
     */
    STRING_LIST("string_list"),
    OBJECT_ARRAY("object_array"),
    ;

    private static final EnumEntries<PropertyDataType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String wireValue;

    PropertyDataType(String wireValue) {
        this.wireValue = wireValue;
    }

    public final String getWireValue() {
        return wireValue;
    }

    public static final PropertyDataType fromWireValue(String wireValue) {
        return Companion.fromWireValue(wireValue);
    }

    public static EnumEntries<PropertyDataType> getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        private Companion() {
        }

        public final PropertyDataType fromWireValue(String wireValue) {
            return wireValue == null ? null : BY_WIRE.get(wireValue);
        }
    }

    /**
     * Seven entries fit within the minimum capacity of 16 at the default load factor, so
     * populating the map never triggers a resize.
     */
    private static final Map<String, PropertyDataType> BY_WIRE = new LinkedHashMap<>(Math.max(MapsKt.mapCapacity(values().length), 16));
    public static final Companion Companion = new Companion();

    static {
        for (PropertyDataType item : PropertyDataType.values()) {
            BY_WIRE.put(item.wireValue, item);
        }
    }
}
