package com.telmelio.ability.tracking.diagnostic

/** In-process receiver of the SDK's diagnostics (see AbilityTracking.setDiagnosticListener). */
fun interface DiagnosticListener {
    fun onDiagnostic(event: DiagnosticEvent)
}
