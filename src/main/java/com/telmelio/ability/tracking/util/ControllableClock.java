package com.telmelio.ability.tracking.util;

import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Starts at the system time by default, then changes only through advance() or set().
 */
public final class ControllableClock {
    private final AtomicLong atomic;

    // Bit 0 of mask set: start from the current system time.
    public ControllableClock(AtomicLong atomicLong, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? new AtomicLong(System.currentTimeMillis()) : atomicLong);
    }

    public ControllableClock(AtomicLong atomicLong) {
        atomicLong.getClass();
        this.atomic = atomicLong;
    }

    public ControllableClock() {
        this(null, 1, null);
    }

    public final void advance(long deltaMs) {
        // deltaMs may be negative, which moves the clock back.
        this.atomic.addAndGet(deltaMs);
    }

    public final long now() {
        return this.atomic.get();
    }

    public final void set(long timeMs) {
        this.atomic.set(timeMs);
    }
}
