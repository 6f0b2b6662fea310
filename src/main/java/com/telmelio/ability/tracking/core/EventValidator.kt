/*
 * Checks tracking event payloads given as JSON objects and cleans property maps, reporting each
 * problem as a TrackingErrorCode. validate reads event_kind first, then checks event time, SDK
 * context, event name, identity fields, item keys, attributes and total body size. Each of these
 * checks adds codes to one shared insertion-ordered set, which becomes the ValidationResult.
 * Per-property rules live in propertyViolationJson, which returns only the first violation for one
 * name/value pair and recurses into arrays of objects or maps. sanitizeProperties reuses that
 * check to split a map into accepted and rejected entries.
 */
package com.telmelio.ability.tracking.core

import com.telmelio.ability.tracking.protocol.AuthAction
import com.telmelio.ability.tracking.protocol.AuthMethod
import com.telmelio.ability.tracking.protocol.DeviceType
import com.telmelio.ability.tracking.protocol.FeatureName
import com.telmelio.ability.tracking.protocol.InteractionAction
import com.telmelio.ability.tracking.protocol.MonitorStatus
import com.telmelio.ability.tracking.protocol.NetworkType
import com.telmelio.ability.tracking.protocol.ServiceRegion
import com.telmelio.ability.tracking.protocol.StandardTrackingEvent
import com.telmelio.ability.tracking.protocol.TrackingAction
import com.telmelio.ability.tracking.protocol.TrackingErrorCode
import com.telmelio.ability.tracking.protocol.TrackingEventType
import com.telmelio.ability.tracking.protocol.TrackingLibMethod
import com.telmelio.ability.tracking.protocol.TrackingProtocol
import com.telmelio.ability.tracking.protocol.TrackingResult
import com.telmelio.ability.tracking.protocol.ValidationStatus
import com.telmelio.ability.tracking.util.ByteLength

import java.math.BigDecimal

import org.json.JSONArray
import org.json.JSONObject

/**
 * 事件校验器
 */
internal object EventValidator {
    /**
     * A letter first, then letters, digits or underscores. Used for property names, custom event
     * names and entity types; length is limited separately.
     */
    private val CUSTOM_NAME = Regex("^[A-Za-z][A-Za-z0-9_]*$")
    /**
     * A lowercase letter followed by at most 63 lowercase letters, digits or underscores, so claim
     * keys are 1 to 64 characters long.
     */
    private val IDENTITY_CUSTOM = Regex("^[a-z][a-z0-9_]{0,63}$")
    /**
     * Case-insensitive and unanchored through the surrounding .*, so a substring is enough:
     * "user_token_hint" matches.
     */
    private val SENSITIVE_KEY = Regex("(?i).*(password|passwd|pwd|token|secret|authorization|cookie|private_key|id_card|bank_card).*")
    /**
     * Fixed names for the identity event kinds; isValidEventName also accepts them on plain track
     * events.
     */
    private val SYSTEM_EVENTS = setOf("identity_registered", "identity_bound", "identity_unbound")

    /**
     * Entry point for sanitizeProperties; it applies the same rules as event validation.
     */
    private fun propertyViolation(name: String, value: Any?): TrackingErrorCode? =
        propertyViolationJson(name, value)

    /** 校验单个属性，返回第一个违规错误码；valid 返回 null */
    private fun propertyViolationJson(name: String, value: Any?): TrackingErrorCode? {
        // The checks run in a fixed order: sensitive name, reserved name, name format, then value.
        // A name that is both sensitive and reserved therefore reports SENSITIVE_VALUE_REJECTED.
        if (SENSITIVE_KEY.matches(name)) return TrackingErrorCode.SENSITIVE_VALUE_REJECTED
        if (name in TrackingProtocol.INSTANCE.getRESERVED_NAMES()) return TrackingErrorCode.INVALID_PROPERTY
        // The name length is counted in Unicode characters, at most 100.
        if (ByteLength.INSTANCE.unicodeChars(name) > 100 || !name.matches(CUSTOM_NAME)) {
            return TrackingErrorCode.INVALID_PROPERTY
        }
        // A key that is present always needs a value; Kotlin null and JSON null are both rejected.
        if (value == null || value == JSONObject.NULL) return TrackingErrorCode.INVALID_PROPERTY
        // Only Boolean, String, arrays or lists, and numbers pass. Objects and maps are allowed
        // only as elements of an array.
        when (value) {
            is JSONObject -> return TrackingErrorCode.INVALID_PROPERTY // 不支持嵌套对象
            is Map<*, *> -> return TrackingErrorCode.INVALID_PROPERTY
            is Boolean -> { /* 合法 */ }
            is String -> {
                // The limit is counted in UTF-8 bytes, so 342 three-byte characters (1026 bytes)
                // fail. Enum membership is checked only for names listed in ENUM_FIELDS.
                if (ByteLength.INSTANCE.utf8Bytes(value) > 1024) return TrackingErrorCode.INVALID_PROPERTY
                ENUM_FIELDS[name]?.let { if (!it(value)) return TrackingErrorCode.INVALID_ENUM_VALUE }
            }
            is JSONArray -> {
                // An array may have at most 500 elements.
                if (value.length() > 500) return TrackingErrorCode.INVALID_PROPERTY
                // The first element decides the array's shape. If it is an object, every element
                // must be an object, and each nested key and value goes through the same rules.
                if (value.length() > 0 && value.opt(0) is JSONObject) {
                    for (i in 0 until value.length()) {
                        val obj = value.opt(i)
                        if (obj !is JSONObject) return TrackingErrorCode.PROPERTY_TYPE_MISMATCH
                        val keys = obj.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            val nested = obj.opt(key)
                            // Returns the first nested violation, so a sensitive key inside an
                            // element rejects the whole property.
                            propertyViolationJson(key, nested)?.let { return it }
                        }
                    }
                } else {
                    // Arrays that are empty or start with a non-object must hold only strings of
                    // at most 255 UTF-8 bytes; a number element gives PROPERTY_TYPE_MISMATCH.
                    for (i in 0 until value.length()) {
                        val item = value.opt(i)
                        if (item !is String) return TrackingErrorCode.PROPERTY_TYPE_MISMATCH
                        if (ByteLength.INSTANCE.utf8Bytes(item) > 255) return TrackingErrorCode.INVALID_PROPERTY
                    }
                }
            }
            is List<*> -> {
                // Mirrors the JSONArray branch for plain Kotlin lists, such as those passed to
                // sanitizeProperties.
                if (value.size > 500) return TrackingErrorCode.INVALID_PROPERTY
                if (value.isNotEmpty() && value[0] is Map<*, *>) {
                    for (item in value) {
                        if (item !is Map<*, *>) return TrackingErrorCode.PROPERTY_TYPE_MISMATCH
                        for ((key, nestedValue) in item) {
                            // Map keys must be strings before they can be checked as property
                            // names.
                            if (key !is String) return TrackingErrorCode.INVALID_PROPERTY
                            propertyViolationJson(key, nestedValue)?.let { return it }
                        }
                    }
                } else {
                    for (item in value) {
                        if (item !is String) return TrackingErrorCode.PROPERTY_TYPE_MISMATCH
                        if (ByteLength.INSTANCE.utf8Bytes(item) > 255) return TrackingErrorCode.INVALID_PROPERTY
                    }
                }
            }
            is Number -> {
                val d = value.toDouble()
                if (d.isNaN() || d.isInfinite()) return TrackingErrorCode.INVALID_NUMERIC_RANGE
                // Values are compared as Double against ±9.0e15, after NaN and infinities are
                // already rejected.
                if (d < -9.0e15 || d > 9.0e15) return TrackingErrorCode.INVALID_NUMERIC_RANGE
                // More than three decimal places fail: 1.2345 has 4, while 1.230 counts as 2.
                if (decimalPlaces(value) > 3) return TrackingErrorCode.INVALID_NUMERIC_RANGE
                // duration_ms must be a non-negative integer type or text without a dot. A Double
                // 1500.0 fails because its text "1500.0" keeps the dot, even though decimalPlaces
                // gives 0.
                if (name == "duration_ms" && (d < 0 || !isIntegralNumber(value))) {
                    return TrackingErrorCode.INVALID_NUMERIC_RANGE
                }
                // timezone_offset must be integral and within -840..840 inclusive.
                if (name == "timezone_offset") {
                    if (!isIntegralNumber(value)) return TrackingErrorCode.INVALID_NUMERIC_RANGE
                    val offset = value.toLong()
                    if (offset < -840 || offset > 840) return TrackingErrorCode.INVALID_NUMERIC_RANGE
                }
            }
            else -> return TrackingErrorCode.INVALID_PROPERTY
        }
        // null means the property passed every rule.
        return null
    }

    /**
     * Boxed integer types are integral without parsing. Other types are judged by their plain
     * text, so Double 3.0 ("3.0") is not integral, while BigDecimal 5 is.
     */
    private fun isIntegralNumber(number: Number): Boolean = when (number) {
        is Int, is Long, is Short, is Byte -> true
        else -> !java.math.BigDecimal(number.toString()).toPlainString().contains('.')
    }

    /**
     * For profile_append, every attribute must be a JSON array of strings. The inner loop stops at
     * the first bad element because the set holds each code once.
     */
    private fun validateProfileAppend(obj: JSONObject, set: MutableSet<TrackingErrorCode>) {
        val keys = obj.keys()
        while (keys.hasNext()) {
            val value = obj.opt(keys.next())
            if (value !is JSONArray) {
                set.add(TrackingErrorCode.PROPERTY_TYPE_MISMATCH)
            } else {
                for (i in 0 until value.length()) {
                    if (value.opt(i) !is String) {
                        set.add(TrackingErrorCode.PROPERTY_TYPE_MISMATCH)
                        break
                    }
                }
            }
        }
    }

    /**
     * For profile_increment, each attribute must be a number. Range and decimal limits come later
     * from validateProperties.
     */
    private fun validateProfileIncrement(obj: JSONObject, set: MutableSet<TrackingErrorCode>) {
        val keys = obj.keys()
        while (keys.hasNext()) {
            val value = obj.opt(keys.next())
            if (value !is Number) set.add(TrackingErrorCode.PROPERTY_TYPE_MISMATCH)
        }
    }

    /**
     * For profile_unset, each value must be Boolean true; false, or the string "true", is a
     * mismatch.
     */
    private fun validateProfileUnset(obj: JSONObject, set: MutableSet<TrackingErrorCode>) {
        val keys = obj.keys()
        while (keys.hasNext()) {
            val value = obj.opt(keys.next())
            if (value != true) set.add(TrackingErrorCode.PROPERTY_TYPE_MISMATCH)
        }
    }

    /**
     * Unlike sanitizeProperties, every attribute is checked. Two bad attributes with the same code
     * still add only one entry to the set.
     */
    private fun validateProperties(obj: JSONObject, set: MutableSet<TrackingErrorCode>) {
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            propertyViolationJson(key, obj.opt(key))?.let(set::add)
        }
    }

    private fun validateIdentity(
        obj: JSONObject,
        type: TrackingEventType,
        set: MutableSet<TrackingErrorCode>,
    ) {
        // Item events are the only kinds allowed to omit every identity field.
        val requiresIdentity = type != TrackingEventType.ITEM_SET && type != TrackingEventType.ITEM_DELETE
        // A key holding JSON null counts as absent; a non-null value is read as text.
        val observedUserKey = if (obj.has("observed_user_key") && !obj.isNull("observed_user_key")) {
            obj.optString("observed_user_key")
        } else {
            null
        }
        val anonymousUserKey = if (obj.has("anonymous_user_key") && !obj.isNull("anonymous_user_key")) {
            obj.optString("anonymous_user_key")
        } else {
            null
        }
        val accountUserKey = if (obj.has("account_user_key") && !obj.isNull("account_user_key")) {
            obj.optString("account_user_key")
        } else {
            null
        }
        val identityClaims = obj.optJSONObject("identity_claims")
        // One non-empty user key, or a non-empty identity_claims object, is enough.
        val hasIdentity = !observedUserKey.isNullOrEmpty() ||
            !anonymousUserKey.isNullOrEmpty() ||
            !accountUserKey.isNullOrEmpty() ||
            (identityClaims != null && identityClaims.length() > 0)
        if (requiresIdentity && !hasIdentity) {
            set.add(TrackingErrorCode.MISSING_IDENTITY)
        }
        // Lengths are checked whether or not identity is required. An empty string passes this
        // check.
        checkIdentityLength(set, observedUserKey)
        checkIdentityLength(set, anonymousUserKey)
        checkIdentityLength(set, accountUserKey)
        if (identityClaims != null) {
            // More than 20 claims is invalid. Each key must match IDENTITY_CUSTOM, and each value,
            // read as text, must be at most 255 UTF-8 bytes.
            if (identityClaims.length() > 20) set.add(TrackingErrorCode.INVALID_IDENTITY)
            val keys = identityClaims.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = identityClaims.optString(key, "")
                if (key != "anonymous" && key != "account" && !IDENTITY_CUSTOM.matches(key)) {
                    set.add(TrackingErrorCode.INVALID_IDENTITY)
                }
                if (ByteLength.INSTANCE.utf8Bytes(value) > 255) set.add(TrackingErrorCode.INVALID_IDENTITY)
            }
        }
    }

    /**
     * Shared 255-byte limit for the three user keys; null is skipped.
     */
    private fun checkIdentityLength(set: MutableSet<TrackingErrorCode>, value: String?) {
        if (value != null && ByteLength.INSTANCE.utf8Bytes(value) > 255) {
            set.add(TrackingErrorCode.INVALID_IDENTITY)
        }
    }

    /**
     * A missing or non-object sdk_context adds one INVALID_PROPERTY and skips its field checks.
     */
    private fun validateSdkContext(obj: JSONObject?, set: MutableSet<TrackingErrorCode>) {
        if (obj == null) {
            set.add(TrackingErrorCode.INVALID_PROPERTY)
            return
        }
        // platform is only required to be non-empty; its value is never compared with anything.
        val platform = obj.optString("platform", "")
        val sdkName = obj.optString("sdk_name", "")
        val sdkVersion = if (obj.has("sdk_version") && !obj.isNull("sdk_version")) {
            obj.optString("sdk_version")
        } else {
            null
        }
        val collectionMode = obj.optString("collection_mode", "")
        val allowedSdkNames = setOf("ability-android", "ability-ios", "ability-web", "ability-server")
        if (platform.isNotEmpty()) {
            // A missing platform and an unknown sdk_name both report INVALID_ENUM_VALUE.
            if (sdkName.isEmpty() || sdkName !in allowedSdkNames || ByteLength.INSTANCE.unicodeChars(sdkName) > 100) {
                set.add(TrackingErrorCode.INVALID_ENUM_VALUE)
            }
        } else {
            set.add(TrackingErrorCode.INVALID_ENUM_VALUE)
        }
        // sdk_version is required, non-empty and at most 32 characters.
        if (sdkVersion.isNullOrEmpty()) {
            set.add(TrackingErrorCode.INVALID_PROPERTY)
        } else if (ByteLength.INSTANCE.unicodeChars(sdkVersion) > 32) {
            set.add(TrackingErrorCode.INVALID_PROPERTY)
        }
        // collection_mode must be recognized by TrackingLibMethod.fromWireValue.
        if (TrackingLibMethod.fromWireValue(collectionMode) == null) {
            set.add(TrackingErrorCode.INVALID_ENUM_VALUE)
        }
    }
    /**
     * nowMs sets the time window, so callers can pass a fixed clock. An unknown event_kind returns
     * at once, and no other check runs.
     */
    fun validate(obj: JSONObject, nowMs: Long = System.currentTimeMillis()): ValidationResult {
        // An insertion-ordered set removes duplicate codes and keeps them in the order the checks
        // found them.
        val set = linkedSetOf<TrackingErrorCode>()
        val eventKind = obj.optString("event_kind", "")
        val type = TrackingEventType.fromWireValue(eventKind)
            ?: return ValidationResult(
                ValidationStatus.UNSUPPORTED_TYPE,
                listOf(TrackingErrorCode.UNSUPPORTED_EVENT_TYPE),
            )

        // 事件时间
        if (obj.has("event_time_ms") && !obj.isNull("event_time_ms")) {
            // Non-numeric text falls back to Long.MIN_VALUE and fails the lower bound. With nowMs
            // 1,000,000,000,000, accepted times run from 999,136,000,000 to 1,003,600,000,000,
            // both ends included.
            val eventTime = obj.optLong("event_time_ms", Long.MIN_VALUE)
            val historical = obj.optBoolean("historical_import", false)
            // When a time is present, historical_import=true is an error by itself, and the range
            // check still runs.
            if (historical) set.add(TrackingErrorCode.TIME_FREE_NOT_ALLOWED)
            // event_time 早于10天前校验拒绝，未来1小时校验拒绝
            if (eventTime < nowMs - 10L * 24 * 60 * 60 * 1000 ||
                eventTime > nowMs + 60 * 60 * 1000
            ) {
                set.add(TrackingErrorCode.EVENT_TIME_OUT_OF_RANGE)
            }
        } else {
            // A missing or null event time is reported as out of range.
            set.add(TrackingErrorCode.EVENT_TIME_OUT_OF_RANGE)
        }

        validateSdkContext(obj.optJSONObject("sdk_context"), set)

        // 事件名规则按 event_kind 分：track 必填 event_name，身份事件须用固定事件名，画像/物品事件禁止携带
        val eventName = if (obj.has("event_name") && !obj.isNull("event_name")) {
            obj.optString("event_name")
        } else {
            null
        }
        when (type) {
            TrackingEventType.TRACK -> {
                if (eventName.isNullOrEmpty()) {
                    set.add(TrackingErrorCode.MISSING_EVENT_NAME)
                } else if (!isValidEventName(eventName)) {
                    set.add(TrackingErrorCode.INVALID_EVENT_NAME)
                }
            }
            TrackingEventType.TRACK_SIGNUP -> {
                if (eventName != "identity_registered") set.add(TrackingErrorCode.INVALID_EVENT_NAME)
                // Signup also needs a non-empty previous_user_key.
                val hasPrevious = obj.has("previous_user_key") && obj.optString("previous_user_key").isNotEmpty()
                if (!hasPrevious) set.add(TrackingErrorCode.MISSING_IDENTITY)
            }
            TrackingEventType.TRACK_ID_BIND -> {
                if (eventName != "identity_bound") set.add(TrackingErrorCode.INVALID_EVENT_NAME)
                // Bind and unbind need non-empty identity_claims; the general identity check below
                // may add the same code again.
                val claims = obj.optJSONObject("identity_claims")
                if (claims == null || claims.length() == 0) {
                    set.add(TrackingErrorCode.MISSING_IDENTITY)
                }
            }
            TrackingEventType.TRACK_ID_UNBIND -> {
                if (eventName != "identity_unbound") set.add(TrackingErrorCode.INVALID_EVENT_NAME)
                val claims = obj.optJSONObject("identity_claims")
                if (claims == null || claims.length() == 0) {
                    set.add(TrackingErrorCode.MISSING_IDENTITY)
                }
            }
            TrackingEventType.PROFILE_SET,
            TrackingEventType.PROFILE_SET_ONCE,
            TrackingEventType.PROFILE_INCREMENT,
            TrackingEventType.PROFILE_APPEND,
            TrackingEventType.PROFILE_UNSET,
            TrackingEventType.PROFILE_DELETE,
            TrackingEventType.ITEM_SET,
            TrackingEventType.ITEM_DELETE,
            -> {
                // Profile and item events must not carry event_name at all, even an empty one;
                // JSON null counts as absent.
                if (eventName != null) set.add(TrackingErrorCode.INVALID_EVENT_NAME)
            }
        }

        // Runs after the name checks; a MISSING_IDENTITY already added here is not duplicated.
        validateIdentity(obj, type, set)

        if (type == TrackingEventType.ITEM_SET || type == TrackingEventType.ITEM_DELETE) {
            // Item events need a non-empty entity_type and entity_key. Every problem with them is
            // reported as MISSING_ITEM_KEY.
            val entityType = obj.optString("entity_type", "")
            val entityKey = obj.optString("entity_key", "")
            if (entityType.isNullOrEmpty() || entityKey.isNullOrEmpty()) {
                set.add(TrackingErrorCode.MISSING_ITEM_KEY)
            } else {
                // entity_type follows the property-name rules: at most 100 characters and matching
                // CUSTOM_NAME.
                if (ByteLength.INSTANCE.unicodeChars(entityType) > 100 || !entityType.matches(CUSTOM_NAME)) {
                    set.add(TrackingErrorCode.MISSING_ITEM_KEY)
                }
                if (ByteLength.INSTANCE.unicodeChars(entityKey) > 255) {
                    set.add(TrackingErrorCode.MISSING_ITEM_KEY)
                }
            }
        }

        // properties / attributes
        val attributes = obj.optJSONObject("attributes")
            ?: run {
                // attributes must be a JSON object. Otherwise the code is added, and every
                // attribute check below is skipped.
                set.add(TrackingErrorCode.INVALID_PROPERTY)
                null
            }
        if (attributes != null) {
            when (type) {
                // The kind-specific shape checks come first and add to the generic rules, which
                // still run afterwards.
                TrackingEventType.PROFILE_INCREMENT -> validateProfileIncrement(attributes, set)
                TrackingEventType.PROFILE_APPEND -> validateProfileAppend(attributes, set)
                TrackingEventType.PROFILE_UNSET -> validateProfileUnset(attributes, set)
                TrackingEventType.PROFILE_DELETE,
                TrackingEventType.ITEM_DELETE,
                -> {
                    // Delete events must send an empty attributes object.
                    if (attributes.length() != 0) set.add(TrackingErrorCode.INVALID_PROPERTY)
                }
                else -> { /* done below */ }
            }
            // Every kind then goes through the generic rules, so an unset attribute named
            // "password" is still SENSITIVE_VALUE_REJECTED.
            validateProperties(attributes, set)
            // 标准事件属性最小必填
            if (type == TrackingEventType.TRACK && eventName != null) {
                // Required fields are enforced only for track events whose name is a standard
                // event.
                StandardTrackingEvent.fromWireValue(eventName)?.let { standard ->
                    validateStandardRequired(standard, attributes, set)
                }
            }
        }

        // The whole serialized event, all fields included, must be at most 65536 UTF-8 bytes.
        val bodyJson = obj.toString()
        if (ByteLength.INSTANCE.utf8Bytes(bodyJson) > 65536) {
            set.add(TrackingErrorCode.INVALID_PROPERTY)
        }

        // Any collected code makes the event STRUCTURAL_INVALID.
        val status = when {
            set.isEmpty() -> ValidationStatus.VALID
            set.contains(TrackingErrorCode.UNSUPPORTED_EVENT_TYPE) -> ValidationStatus.UNSUPPORTED_TYPE
            else -> ValidationStatus.STRUCTURAL_INVALID
        }
        return ValidationResult(status, set.toList())
    }

    /**
     * Length is checked first, so even a system or standard name over 100 characters fails. Within
     * the limit, those names pass without matching CUSTOM_NAME.
     */
    private fun isValidEventName(name: String): Boolean {
        if (ByteLength.INSTANCE.unicodeChars(name) > 100) return false
        if (name in SYSTEM_EVENTS) return true
        if (StandardTrackingEvent.fromWireValue(name) != null) return true
        return name.matches(CUSTOM_NAME)
    }

    /**
     * Each group of missing fields adds one MISSING_STANDARD_PROPERTY. Whether an enum value is
     * valid is left to ENUM_FIELDS in validateProperties.
     */
    private fun validateStandardRequired(
        event: StandardTrackingEvent,
        obj: JSONObject,
        set: MutableSet<TrackingErrorCode>,
    ) {
        when (event) {
            StandardTrackingEvent.PAGE_VIEWED ->
                if (isStandardPropertyMissing(obj, "page_id")) {
                    set.add(TrackingErrorCode.MISSING_STANDARD_PROPERTY)
                }
            StandardTrackingEvent.PAGE_LEFT -> {
                if (isStandardPropertyMissing(obj, "page_id") ||
                    isStandardPropertyMissing(obj, "duration_ms")
                ) {
                    set.add(TrackingErrorCode.MISSING_STANDARD_PROPERTY)
                }
            }
            StandardTrackingEvent.SESSION_STARTED,
            StandardTrackingEvent.SESSION_HEARTBEAT,
            ->
                if (isStandardPropertyMissing(obj, "client_session_key")) {
                    set.add(TrackingErrorCode.MISSING_STANDARD_PROPERTY)
                }
            StandardTrackingEvent.FEATURE_USED -> {
                if (isStandardPropertyMissing(obj, "feature_name") ||
                    isStandardPropertyMissing(obj, "action")
                ) {
                    set.add(TrackingErrorCode.MISSING_STANDARD_PROPERTY)
                }
                // A cloud-service feature event also needs service_region.
                if (obj.optString("feature_name") == FeatureName.CLOUD_SERVICE.wireValue &&
                    isStandardPropertyMissing(obj, "service_region")
                ) {
                    set.add(TrackingErrorCode.MISSING_STANDARD_PROPERTY)
                }
            }
            StandardTrackingEvent.AUTH_ACTION -> {
                if (isStandardPropertyMissing(obj, "auth_method") ||
                    isStandardPropertyMissing(obj, "auth_action") ||
                    isStandardPropertyMissing(obj, "result")
                ) {
                    set.add(TrackingErrorCode.MISSING_STANDARD_PROPERTY)
                }
            }
            StandardTrackingEvent.USER_REGISTERED ->
                if (isStandardPropertyMissing(obj, "auth_method")) {
                    set.add(TrackingErrorCode.MISSING_STANDARD_PROPERTY)
                }
            StandardTrackingEvent.ELEMENT_INTERACTED -> {
                if (isStandardPropertyMissing(obj, "page_id") ||
                    isStandardPropertyMissing(obj, "element_id") ||
                    isStandardPropertyMissing(obj, "interaction_action")
                ) {
                    set.add(TrackingErrorCode.MISSING_STANDARD_PROPERTY)
                }
                // When x or y is present, both viewport sizes are required and must be positive. A
                // non-numeric size reads as NaN and gives INVALID_NUMERIC_RANGE, as does a width
                // of 0.
                val hasX = obj.has("x") && !obj.isNull("x")
                val hasY = obj.has("y") && !obj.isNull("y")
                if (hasX || hasY) {
                    if (isStandardPropertyMissing(obj, "viewport_width") ||
                        isStandardPropertyMissing(obj, "viewport_height")
                    ) {
                        set.add(TrackingErrorCode.MISSING_STANDARD_PROPERTY)
                    } else if (!(obj.optDouble("viewport_width") > 0) || !(obj.optDouble("viewport_height") > 0)) {
                        set.add(TrackingErrorCode.INVALID_NUMERIC_RANGE)
                    }
                }
            }
            StandardTrackingEvent.MONITOR_SIGNAL_REPORTED -> {
                if (isStandardPropertyMissing(obj, "monitor_name") ||
                    isStandardPropertyMissing(obj, "status")
                ) {
                    set.add(TrackingErrorCode.MISSING_STANDARD_PROPERTY)
                }
            }
        }
    }

    /**
     * Absent, JSON null and empty strings count as missing; 0 and false count as present.
     */
    private fun isStandardPropertyMissing(obj: JSONObject, key: String): Boolean {
        if (!obj.has(key) || obj.isNull(key)) return true
        if (obj.opt(key) is String && obj.optString(key).isEmpty()) return true
        return false
    }

    /** 返回数字的小数位数，浮点数先用 BigDecimal 转为非科学计数法文本 */
    fun decimalPlaces(value: Number): Int {
        // Floats go through BigDecimal to avoid scientific notation: 1.0E-4 becomes "0.00010",
        // which gives 4 places.
        val text = when (value) {
            is Double, is Float -> BigDecimal(value.toString()).toPlainString()
            else -> value.toString()
        }
        // Trailing zeros, then a bare dot, are stripped: "12.500" becomes "12.5", so 1 place.
        // "100" becomes "1", which is harmless because it has no dot.
        val stripped = text.trimEnd('0').trimEnd('.')
        val dotIndex = stripped.indexOf('.')
        return if (dotIndex < 0) 0 else stripped.length - dotIndex - 1
    }

    /**
     * Maps property names to validators for their enum values. They apply only to String values,
     * and at any nesting depth, since nested keys are checked the same way.
     */
    private val ENUM_FIELDS: Map<String, (String) -> Boolean> = mapOf(
        "network_type" to { NetworkType.fromWireValue(it) != null },
        "device_type" to { DeviceType.fromWireValue(it) != null },
        "result" to { TrackingResult.fromWireValue(it) != null },
        "action" to { TrackingAction.fromWireValue(it) != null },
        "feature_name" to { FeatureName.fromWireValue(it) != null },
        "service_region" to { ServiceRegion.fromWireValue(it) != null },
        "auth_method" to { AuthMethod.fromWireValue(it) != null },
        "auth_action" to { AuthAction.fromWireValue(it) != null },
        "interaction_action" to { InteractionAction.fromWireValue(it) != null },
        "status" to { MonitorStatus.fromWireValue(it) != null },
    )

    /**
     * 对 properties 作脏数据清理：移除不合规属性，返回清理后的 properties 与被拒绝的字段和原因
     */
    fun sanitizeProperties(properties: Map<String, Any?>): Pair<Map<String, Any?>, List<Pair<String, TrackingErrorCode>>> {
        // Accepted entries keep the input order, and their values are the objects passed in.
        val accepted = linkedMapOf<String, Any?>()
        val rejected = mutableListOf<Pair<String, TrackingErrorCode>>()
        for ((key, value) in properties) {
            // Only the first violation of each property is recorded with its key.
            val violation = propertyViolation(key, value)
            if (violation != null) {
                rejected.add(key to violation)
            } else {
                accepted[key] = value
            }
        }
        return accepted to rejected
    }
}
