package com.telmelio.ability.tracking.diagnostic

/**
 * One diagnostic record. [message] is a human‑readable summary;
 * [eventId] / [detail] are optional payload.
 */
data class DiagnosticEvent(
    val code: DiagnosticCode,
    val message: String,
    val eventId: String? = null,
    val detail: Map<String, Any?>? = null,
)
