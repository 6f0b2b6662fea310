package com.telmelio.ability.tracking.core;

import unnamed.fb0;
import unnamed.kw2;

/** Lifecycle states of the SDK. */
public enum SdkState {
    UNINITIALIZED,
    CONFIGURED,
    ENABLING,
    ENABLED,
    DISABLED;

    private static final fb0 entries = kw2.m(values());

    public static fb0 getEntries() {
        return entries;
    }
}
