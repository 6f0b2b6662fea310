/*
 * Lists sixteen machine-readable diagnostic codes and exposes them through a cached Kotlin
 * EnumEntries list.
 */
package com.telmelio.ability.tracking.diagnostic;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Machine-readable diagnostic codes. */
public enum DiagnosticCode {
    SETUP_INVALID_CONFIG,
    DROPPED_NOT_ENABLED,
    DROPPED_QUEUE_FULL,
    DROPPED_EXPIRED,
    PROPERTY_REJECTED,
    DYNAMIC_PROPERTY_FAILED,
    AUTOTRACK_MISSING_PROPERTY,
    EVENT_VALIDATION_FAILED,
    BATCH_REJECTED_PERMANENT,
    BATCH_RETRY_EXHAUSTED,
    SERVER_EVENT_ERRORS,
    NETWORK_ERROR,
    STORAGE_FALLBACK,
    STORAGE_WRITE_FAILED,
    DEAD_LETTER_RECORDED,
    RANDOM_DEGRADED;

    /**
     * Built once from values(), so getEntries returns the same list each time. Its order and the
     * ordinals follow declaration order, so reordering constants changes both.
     */
    private static final EnumEntries<DiagnosticCode> entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<DiagnosticCode> getEntries() {
        return entries;
    }
}
