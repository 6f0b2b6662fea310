package com.telmelio.ability.tracking.util;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ConsentStore {
    private static final String KEY = "consent_granted";
    private static final String PREFS = "ability_tracking_prefs";
    private final SharedPreferences prefs;
    private volatile Boolean cached;
    private volatile boolean loaded;
    public static final Companion Companion = new Companion(null);

    public ConsentStore(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * This answers from memory without reading prefs. It is null until get() or set() has run;
     * after that it is true only for a stored false.
     */
    public final Boolean cachedDenied() {
        if (this.loaded) {
            return Intrinsics.areEqual(this.cached, false);
        }
        return null;
    }

    public final Boolean get() {
        Boolean bool = null;
        // A missing key gives null (never answered), which is distinct from an explicit false.
        if (this.prefs.contains(KEY)) {
            bool = Boolean.valueOf(this.prefs.getBoolean(KEY, false));
        }
        this.cached = bool;
        this.loaded = true;
        return bool;
    }

    public final boolean isDenied() {
        return Intrinsics.areEqual(get(), false);
    }

    public final void set(boolean granted) {
        this.cached = Boolean.valueOf(granted);
        this.loaded = true;
        // apply() writes asynchronously; the cache above is updated first, so readers see the new
        // value at once.
        this.prefs.edit().putBoolean(KEY, granted).apply();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
