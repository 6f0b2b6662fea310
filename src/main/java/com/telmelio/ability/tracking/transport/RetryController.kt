/*
 * Decides whether a failed batch may be retried and how long to wait, using the protocol's attempt
 * limit and backoff table with random jitter.
 */
package com.telmelio.ability.tracking.transport

import com.telmelio.ability.tracking.protocol.TrackingRetryPolicy

import kotlin.math.roundToLong
import kotlin.random.Random

internal class RetryController(
    private val random: Random = Random.Default,
) {
    /**
     * attempt counts the retries already made, so values from 0 up to MAX_ATTEMPTS minus one are
     * allowed.
     */
    fun canRetry(attempt: Int): Boolean = attempt < TrackingRetryPolicy.MAX_ATTEMPTS

    fun delayMs(
        attempt: Int,
        retryAfterSeconds: Int? = null,
    ): Long {
        val baseSeconds = (retryAfterSeconds ?: baseBackoffSeconds(attempt)).toDouble()
        // ±20% 抖动
        val jitter = random.nextDouble() * 0.4 - 0.2 + 1.0
        return (jitter * baseSeconds * 1000.0).roundToLong().coerceAtLeast(0L)
    }

    fun baseBackoffSeconds(attempt: Int): Int =
        TrackingRetryPolicy.INSTANCE.getBACKOFF_SECONDS().getOrElse(attempt) {
            TrackingRetryPolicy.INSTANCE.getBACKOFF_SECONDS().last()
        }
}
