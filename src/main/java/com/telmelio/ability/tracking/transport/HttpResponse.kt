/*
 * Outcome of one events post; when networkError is set, the scheduler ignores statusCode.
 */
package com.telmelio.ability.tracking.transport

import org.json.JSONObject

internal data class HttpResponse(
    val statusCode: Int,
    val body: JSONObject?,
    val retryAfter: String?,
    val networkError: Boolean = false,
    val errorMessage: String? = null,
)
