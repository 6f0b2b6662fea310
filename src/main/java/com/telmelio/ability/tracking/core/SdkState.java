/*
 * Names five SDK lifecycle states and exposes them as a Kotlin EnumEntries list, built once from
 * values() in declaration order.
 */
package com.telmelio.ability.tracking.core;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Lifecycle states of the SDK. */
public enum SdkState {
    UNINITIALIZED,
    CONFIGURED,
    ENABLING,
    ENABLED,
    DISABLED;

    private static final EnumEntries<SdkState> entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<SdkState> getEntries() {
        return entries;
    }
}
