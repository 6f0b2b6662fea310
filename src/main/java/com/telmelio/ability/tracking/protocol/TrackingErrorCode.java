/*
 * Lists the outcome and rejection codes for a tracking report, each with its wire string and a
 * fixed retry flag. A wire string is resolved back to its code through the BY_WIRE map built in
 * the static block. Callers read getRetryable to decide whether to resend. Of the 28 codes, only
 * RATE_LIMITED, STORAGE_UNAVAILABLE and INTERNAL_ERROR carry true. Null or unknown strings resolve
 * to null.
 */
package com.telmelio.ability.tracking.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.collections.MapsKt;

/** 埋点上报错误码词库：`(code, retryable)` 二元组。
 *
 * - `retryable = true`：可重试。
 * - `retryable = false`：不可重试。 */
public enum TrackingErrorCode {
    /**
     * The two acceptance outcomes are also flagged false. A retry check alone therefore cannot
     * tell success apart from a permanent failure.
     */
    ACCEPTED("accepted", false),
    ACCEPTED_WITH_REJECTIONS("accepted_with_rejections", false),
    INVALID_REQUEST("invalid_request", false),
    UNAUTHORIZED("unauthorized", false),
    PAYLOAD_TOO_LARGE("payload_too_large", false),
    UNSUPPORTED_MEDIA_TYPE("unsupported_media_type", false),
    UNSUPPORTED_SCHEMA("unsupported_schema", false),
    RATE_LIMITED("rate_limited", true),
    STORAGE_UNAVAILABLE("storage_unavailable", true),
    INTERNAL_ERROR("internal_error", true),

    // 单条事件的拒绝原因。
    INVALID_JSON("invalid_json", false),
    MISSING_REQUEST_ID("missing_request_id", false),
    INVALID_EVENT_ID("invalid_event_id", false),
    MISSING_EVENT_DATA("missing_event_data", false),
    UNSUPPORTED_EVENT_TYPE("unsupported_event_type", false),
    MISSING_EVENT_NAME("missing_event_name", false),
    INVALID_EVENT_NAME("invalid_event_name", false),
    MISSING_IDENTITY("missing_identity", false),
    INVALID_IDENTITY("invalid_identity", false),
    MISSING_ITEM_KEY("missing_item_key", false),
    INVALID_PROPERTY("invalid_property", false),
    PROPERTY_TYPE_MISMATCH("property_type_mismatch", false),
    MISSING_STANDARD_PROPERTY("missing_standard_property", false),
    INVALID_ENUM_VALUE("invalid_enum_value", false),
    INVALID_NUMERIC_RANGE("invalid_numeric_range", false),
    EVENT_TIME_OUT_OF_RANGE("event_time_out_of_range", false),
    /**
     * Here the constant name differs from its wire string. fromWireValue needs
     * "historical_import_not_allowed", and "time_free_not_allowed" resolves to null.
     */
    TIME_FREE_NOT_ALLOWED("historical_import_not_allowed", false),
    SENSITIVE_VALUE_REJECTED("sensitive_value_rejected", false);

    private static final EnumEntries<TrackingErrorCode> $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);
    private static final Map<String, TrackingErrorCode> BY_WIRE;
    private final String wireValue;
    /**
     * Set once per constant by the constructor; nothing in this enum changes it afterwards.
     */
    private final boolean retryable;

    // 按 wire 值建立反查表，容量至少为 16。
    static {
        TrackingErrorCode[] codes = values();
        int expected = MapsKt.mapCapacity(codes.length);
        // 28 codes give 28 / 0.75 + 1 = 38.3, which truncates to 38. That exceeds 16, so 38 is
        // used as it is.
        int capacity = expected < 16 ? 16 : expected;
        Map<String, TrackingErrorCode> map = new LinkedHashMap<>(capacity);
        for (TrackingErrorCode code : codes) {
            map.put(code.wireValue, code);
        }
        BY_WIRE = map;
    }

    TrackingErrorCode(String wireValue, boolean retryable) {
        this.wireValue = wireValue;
        this.retryable = retryable;
    }

    public final String getWireValue() {
        return wireValue;
    }

    /** 该错误码是否可重试。 */
    public final boolean getRetryable() {
        return retryable;
    }

    /**
     * Matches exact wire strings only. "rate_limited" gives RATE_LIMITED, whose getRetryable is
     * true, while "RATE_LIMITED" gives null.
     */
    public static final TrackingErrorCode fromWireValue(String value) {
        return Companion.fromWireValue(value);
    }

    public static EnumEntries<TrackingErrorCode> getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final TrackingErrorCode fromWireValue(String value) {
            if (value != null) {
                return BY_WIRE.get(value);
            }
            return null;
        }

        private Companion() {}
    }
}
