/*
 * Carries AckProcessor's verdict on one sent batch: the client action, diagnostic codes, optional
 * retry delay and per-event results.
 */
package com.telmelio.ability.tracking.transport

import com.telmelio.ability.tracking.diagnostic.DiagnosticCode
import org.json.JSONArray

data class AckDecision(
    val action: ClientAction,
    val diagnostics: List<DiagnosticCode> = emptyList(),
    val retryAfterSeconds: Int? = null,
    val eventResults: JSONArray? = null
)
