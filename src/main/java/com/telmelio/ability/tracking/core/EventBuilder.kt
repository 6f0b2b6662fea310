package com.telmelio.ability.tracking.core

import com.telmelio.ability.tracking.diagnostic.DiagnosticCode
import com.telmelio.ability.tracking.diagnostic.DiagnosticEvent
import com.telmelio.ability.tracking.identity.IdentityStore
import com.telmelio.ability.tracking.identity.SessionManager
import com.telmelio.ability.tracking.property.PresetPropertyProvider
import com.telmelio.ability.tracking.property.SuperPropertyStore
import com.telmelio.ability.tracking.protocol.TrackingEventType
import com.telmelio.ability.tracking.protocol.TrackingLibMethod
import com.telmelio.ability.tracking.util.ByteLength
import com.telmelio.ability.tracking.util.JsonUtil
import com.telmelio.ability.tracking.util.UuidV7
import org.json.JSONObject

/**
 * Assembles, enriches, validates and byte-bounds-checks one event record.
 *
 * Enrichment order: preset properties, then dynamic super properties,
 * then static super properties, then call-time properties (highest
 * precedence). Profile and item events skip the first three. Identity
 * snapshots come from the providers current when [build] runs.
 *
 * INVARIANT: the dynamic super-properties provider is invoked at most once
 * per [build] call.
 */
class EventBuilder(
    private val uuid: UuidV7,
    private val identity: IdentityStore,
    private val session: SessionManager,
    private val superProps: SuperPropertyStore,
    private val presets: PresetPropertyProvider,
    private val libVersion: String,
    private val libDetail: String?,
    /** Diagnostic sink. */
    private val diagnostic: (DiagnosticEvent) -> Unit,
    /** Reads per-event environment. Null or blank → key absent. */
    private val environment: () -> String? = { null },
    /** Reads the optional analysis-space. Null or blank → key absent. */
    private val analysisSpace: () -> String? = { null },
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    /**
     * Builds a validated, serialized [BuiltEvent], or null if validation
     * or the size check fails (the event is dropped and a diagnostics
     * record is emitted).
     *
     * @param previousUserKey the previous user key, if any.
     * @param identityClaims identity claims to attach; null uses the current
     *   claims.
     * @param eventTimeMs the event time to use; null uses [now].
     */
    fun build(
        type: TrackingEventType,
        eventName: String?,
        properties: Map<String, Any?>?,
        method: TrackingLibMethod = TrackingLibMethod.CODE,
        previousUserKey: String? = null,
        identityClaims: Map<String, String>? = null,
        entityType: String? = null,
        entityKey: String? = null,
        eventTimeMs: Long? = null,
    ): BuiltEvent? {
        // The id is generated before any checks so that every diagnostic, including those for
        // dropped events, can reference it.
        val eventId = uuid.nextV7()
        val timeMs = eventTimeMs ?: now()

        // Profile/item mutations carry a minimal envelope: no preset or
        // super property snapshots.
        val isProfileOrItem =
            (type == TrackingEventType.PROFILE_SET ||
                type == TrackingEventType.PROFILE_SET_ONCE ||
                type == TrackingEventType.PROFILE_INCREMENT ||
                type == TrackingEventType.PROFILE_APPEND ||
                type == TrackingEventType.PROFILE_UNSET ||
                type == TrackingEventType.PROFILE_DELETE ||
                type == TrackingEventType.ITEM_SET ||
                type == TrackingEventType.ITEM_DELETE)

        // --- Enrichment ---
        val merged = LinkedHashMap<String, Any?>()
        if (!isProfileOrItem) {
            merged.putAll(presets.snapshot(session.sessionId))
            // The dynamic provider runs only here, once per build. If it reports an error, its
            // whole map is skipped, a diagnostic is emitted, and the event is still built.
            val attached = superProps.invokeDynamic() // invoked exactly once
            val dynamic = attached.first
            if (attached.second != null) {
                diagnostic(
                    DiagnosticEvent(
                        DiagnosticCode.DYNAMIC_PROPERTY_FAILED,
                        "dynamic super properties provider failed",
                        eventId,
                    ),
                )
            } else {
                merged.putAll(dynamic)
            }
            // Static super properties go in after dynamic ones, so on a shared key the static
            // value wins. Call-time properties then override both.
            merged.putAll(superProps.snapshot())
        }
        properties?.let { merged.putAll(it) } // call-time highest priority

        // --- Property filtering (invalid keys/values dropped, then accepted) ---
        val (accepted, rejected) = EventValidator.sanitizeProperties(merged)
        // Rejected keys are reported one by one and left out of the attributes, but they never
        // stop the event.
        rejected.forEach { (key, error) ->
            diagnostic(
                DiagnosticEvent(
                    DiagnosticCode.PROPERTY_REJECTED,
                    "property rejected: $key (${error.wireValue})",
                    eventId,
                    mapOf("key" to key, "error" to error.wireValue),
                ),
            )
        }

        // --- Build the JSON record ---
        val event = JSONObject()
        event.put("event_kind", type.wireValue)
        event.put("event_time_ms", timeMs)
        eventName?.let { event.put("event_name", it) }
        event.put("observed_user_key", identity.distinctId)
        event.put("anonymous_user_key", identity.anonymousId)
        // A non-null loginId marks the observer as an account, and a null one marks it as
        // anonymous. observed_user_key is always distinctId either way.
        identity.loginId?.let {
            event.put("account_user_key", it)
            event.put("observed_user_kind", "account")
        } ?: event.put("observed_user_kind", "anonymous")
        previousUserKey?.let { event.put("previous_user_key", it) }
        // Only null falls back to the current claims, so an explicitly empty map is sent as an
        // empty object.
        val claims = identityClaims ?: identity.identitiesMap()
        event.put("identity_claims", JsonUtil.INSTANCE.mapToJson(claims))
        entityType?.let { event.put("entity_type", it) }
        entityKey?.let { event.put("entity_key", it) }
        event.put("attributes", JsonUtil.INSTANCE.mapToJson(accepted))
        event.put(
            "sdk_context",
            JSONObject().apply {
                put("platform", "android")
                put("sdk_name", "ability-android")
                put("sdk_version", libVersion)
                put("collection_mode", method.wireValue)
                // A null or empty detail leaves the key out rather than sending an empty string.
                if (!libDetail.isNullOrEmpty()) put("detail", libDetail)
            },
        )
        // Blank values are left out the same way as null.
        environment()?.takeIf { it.isNotBlank() }?.let { event.put("environment", it) }
        analysisSpace()?.takeIf { it.isNotBlank() }?.let { event.put("analysis_space", it) }

        // --- Validate, then check the serialized byte bound ---
        val validation = EventValidator.validate(event, now())
        if (!validation.isValid) {
            diagnostic(
                DiagnosticEvent(
                    DiagnosticCode.EVENT_VALIDATION_FAILED,
                    "event validation failed: " +
                        validation.errorCodes.joinToString(",") { it.wireValue },
                    eventId,
                    mapOf("errorCodes" to validation.errorCodes.map { it.wireValue }),
                ),
            )
            return null
        }
        val json = event.toString()
        // The limit counts UTF-8 bytes of the serialized record, not characters, and exactly 65536
        // bytes still passes. For example, 30,000 three-byte characters make 90,000 bytes, so the
        // event is dropped.
        if (ByteLength.INSTANCE.utf8Bytes(json) > 65536) {
            diagnostic(
                DiagnosticEvent(
                    DiagnosticCode.EVENT_VALIDATION_FAILED,
                    "event data exceeds 64KiB",
                    eventId,
                ),
            )
            return null
        }
        return BuiltEvent(eventId, timeMs, event)
    }
}
