package com.telmelio.ability.tracking.diagnostic;

import unnamed.fb0;
import unnamed.kw2;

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

    private static final fb0 entries = kw2.m(values());

    public static fb0 getEntries() {
        return entries;
    }
}
