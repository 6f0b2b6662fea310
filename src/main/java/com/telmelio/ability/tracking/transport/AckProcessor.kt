/*
 * Maps the outcome of one batch upload (network failure, HTTP status and optional JSON body) to an
 * AckDecision telling the client to delete, retry, split or dead-letter the batch. decide is the
 * entry point, and parseRetryAfter serves only its throttling branch, where the header is
 * preferred over the body's retry_after_seconds field.
 */
package com.telmelio.ability.tracking.transport

import com.telmelio.ability.tracking.diagnostic.DiagnosticCode
import com.telmelio.ability.tracking.protocol.DurabilityLevel
import com.telmelio.ability.tracking.protocol.TrackingErrorCode
import org.json.JSONObject

object AckProcessor {

    fun decide(
        statusCode: Int?,
        response: JSONObject?,
        retryAfterHeader: String? = null,
        networkFailed: Boolean = false,
        eventCount: Int = 2  // 默认 >1 表示可拆分
    ): AckDecision {
        // A missing status is handled like a network failure, so both retry with backoff.
        if (networkFailed || statusCode == null) {
            return AckDecision(ClientAction.RETRY_BACKOFF, listOf(DiagnosticCode.NETWORK_ERROR))
        }

        // Branches are tried in order, so 413 and 429 are taken before the general 400..499 range
        // below.
        when (statusCode) {
            200 -> {
                val durability = response?.optString("durability", "")
                // Even a 200 is retried, tagged as a network error, when its durability value is
                // not one DurabilityLevel recognises.
                if (DurabilityLevel.fromWireValue(durability) == null) {
                    return AckDecision(ClientAction.RETRY_BACKOFF, listOf(DiagnosticCode.NETWORK_ERROR))
                }
                val code = response?.optString("code", "")
                // A 200 with an unrecognised code also retries, but with no diagnostic.
                return when (code) {
                    TrackingErrorCode.ACCEPTED.wireValue ->
                        AckDecision(ClientAction.DELETE_BATCH)
                    TrackingErrorCode.ACCEPTED_WITH_REJECTIONS.wireValue ->
                        AckDecision(
                            ClientAction.DELETE_BATCH,
                            listOf(DiagnosticCode.SERVER_EVENT_ERRORS),
                            eventResults = response?.optJSONArray("event_results")
                        )
                    else -> AckDecision(ClientAction.RETRY_BACKOFF)
                }
            }

            413 -> {
                // A single event cannot be split further, so a 413 for it is final.
                if (eventCount > 1) {
                    return AckDecision(ClientAction.SPLIT_BATCH)
                }
                return AckDecision(ClientAction.DEAD_LETTER, listOf(DiagnosticCode.BATCH_REJECTED_PERMANENT))
            }

            429, 500, 503 -> {
                var retryAfter = parseRetryAfter(retryAfterHeader)
                if (retryAfter == null) {
                    // Example: a header of "30" gives 30, while a header of "abc" falls through to
                    // the body, where a missing field yields -1 and so null.
                    retryAfter = response?.optInt("retry_after_seconds", -1)?.takeIf { it >= 0 }
                }
                return AckDecision(ClientAction.RETRY_BACKOFF, retryAfterSeconds = retryAfter)
            }

            400, 401, 403, 404, 415, 422 -> {
                return AckDecision(ClientAction.DEAD_LETTER, listOf(DiagnosticCode.BATCH_REJECTED_PERMANENT))
            }

            in 400..499 -> {
                return AckDecision(ClientAction.DEAD_LETTER, listOf(DiagnosticCode.BATCH_REJECTED_PERMANENT))
            }

            else -> return AckDecision(ClientAction.RETRY_BACKOFF, listOf(DiagnosticCode.NETWORK_ERROR))
        }
    }

    /**
     * Accepts only a trimmed, non-negative whole number of seconds; any other header gives null.
     */
    private fun parseRetryAfter(headerValue: String?): Int? {
        if (headerValue == null || headerValue.isBlank()) return null
        val n = headerValue.trim().toIntOrNull() ?: return null
        return if (n >= 0) n else null
    }
}
