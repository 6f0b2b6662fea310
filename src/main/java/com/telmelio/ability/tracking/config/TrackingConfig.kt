/*
 * Holds the settings for sending tracking events and checks them before use. Builder collects
 * values, and build or buildOrNull first runs errorOrNull. That method reports a missing appId,
 * endpoint or token, then passes the rest to the shared validationError rules. Only when no error
 * is found does create assemble a TrackingConfig. A config made directly through the constructor
 * skips these checks unless validationError is called on it.
 */
package com.telmelio.ability.tracking.config

import com.telmelio.ability.tracking.protocol.AutoTrackType
import com.telmelio.ability.tracking.protocol.DeploymentEnvironment
import com.telmelio.ability.tracking.protocol.TrackingSendMode

/**
 * The defaults here match the Builder field initialisers one by one. If a default changes in one
 * place but not the other, configs built through Builder and configs made through the constructor
 * will differ.
 */
data class TrackingConfig(
    val appId: String,
    val ingestEndpoint: String,
    val ingestToken: String,
    val sendMode: TrackingSendMode = TrackingSendMode.AUTO_BATCH,
    val flushBatchSize: Int = 20,
    val flushIntervalMs: Long = 15_000L,
    val maxQueueEvents: Int = 10_000,
    val maxCacheAgeMs: Long = 240L * 60L * 60L * 1_000L,
    val enableGzip: Boolean = true,
    val sessionTimeoutMs: Long = 30_000L,
    val heartbeatIntervalMs: Long = 0L,
    val autoTrackTypes: Set<AutoTrackType> = emptySet(),
    val requestTimeoutMs: Long = 30_000L,
    val libDetail: String? = null,
    val enableLog: Boolean = false,
    val environment: DeploymentEnvironment? = null,
    val analysisSpace: String? = null
) {
    /**
     * trimEnd strips every trailing slash, so an endpoint ending in "base//" with appId "app1"
     * gives "base/tracking/v1/app1/events" with a single separator.
     */
    fun eventsUrl(): String = ingestEndpoint.trimEnd('/') + "/tracking/v1/$appId/events"

    /**
     * Runs the same rules as Builder but cannot report a missing field, because these properties
     * are non-null. It also sees analysisSpace as stored, so a constructor-made value is checked
     * after trimming but never normalized.
     */
    fun validationError(): String? = Builder.validationError(
        appId = appId,
        ingestEndpoint = ingestEndpoint,
        ingestToken = ingestToken,
        flushBatchSize = flushBatchSize,
        flushIntervalMs = flushIntervalMs,
        maxQueueEvents = maxQueueEvents,
        maxCacheAgeMs = maxCacheAgeMs,
        environment = environment,
        analysisSpace = analysisSpace,
        heartbeatIntervalMs = heartbeatIntervalMs
    )

    /**
     * A mutable builder: each setter changes this instance and returns it for chaining, and build
     * may be called more than once to get configs from the current state.
     */
    class Builder {
        private var appId: String? = null
        private var ingestEndpoint: String? = null
        private var ingestToken: String? = null
        private var sendMode: TrackingSendMode = TrackingSendMode.AUTO_BATCH
        private var flushBatchSize: Int = 20
        private var flushIntervalMs: Long = 15_000L
        private var maxQueueEvents: Int = 10_000
        // 240 hours in milliseconds, which is 864,000,000.
        private var maxCacheAgeMs: Long = 240L * 60L * 60L * 1_000L
        private var enableGzip: Boolean = true
        private var sessionTimeoutMs: Long = 30_000L
        private var heartbeatIntervalMs: Long = 0L
        private var autoTrackTypes: Set<AutoTrackType> = emptySet()
        private var requestTimeoutMs: Long = 30_000L
        private var libDetail: String? = null
        private var enableLog: Boolean = false
        private var environment: DeploymentEnvironment? = null
        private var analysisSpace: String? = null

        fun appId(appId: String): Builder = apply { this.appId = appId }

        fun ingestEndpoint(ingestEndpoint: String): Builder = apply { this.ingestEndpoint = ingestEndpoint }

        fun ingestToken(ingestToken: String): Builder = apply { this.ingestToken = ingestToken }

        fun sendMode(sendMode: TrackingSendMode): Builder = apply { this.sendMode = sendMode }

        fun flushBatchSize(flushBatchSize: Int): Builder = apply { this.flushBatchSize = flushBatchSize }

        fun flushIntervalMs(flushIntervalMs: Long): Builder = apply { this.flushIntervalMs = flushIntervalMs }

        fun maxQueueEvents(maxQueueEvents: Int): Builder = apply { this.maxQueueEvents = maxQueueEvents }

        fun maxCacheAgeMs(maxCacheAgeMs: Long): Builder = apply { this.maxCacheAgeMs = maxCacheAgeMs }

        fun enableGzip(enableGzip: Boolean): Builder = apply { this.enableGzip = enableGzip }

        fun sessionTimeoutMs(sessionTimeoutMs: Long): Builder = apply { this.sessionTimeoutMs = sessionTimeoutMs }

        fun heartbeatIntervalMs(heartbeatIntervalMs: Long): Builder = apply {
            this.heartbeatIntervalMs = heartbeatIntervalMs
        }

        // The set is kept as given here and copied only when create runs.
        fun autoTrackTypes(autoTrackTypes: Set<AutoTrackType>): Builder = apply {
            this.autoTrackTypes = autoTrackTypes
        }

        fun requestTimeoutMs(requestTimeoutMs: Long): Builder = apply { this.requestTimeoutMs = requestTimeoutMs }

        fun libDetail(libDetail: String?): Builder = apply { this.libDetail = libDetail }

        fun enableLog(enableLog: Boolean): Builder = apply { this.enableLog = enableLog }

        fun environment(environment: DeploymentEnvironment?): Builder = apply { this.environment = environment }

        fun analysisSpace(analysisSpace: String?): Builder = apply { this.analysisSpace = analysisSpace }

        // Returns null instead of throwing when a rule fails, and passes the first error message
        // to onError if one is supplied. JvmOverloads also gives Java callers an overload that
        // takes no arguments.
        @JvmOverloads
        fun buildOrNull(onError: ((String) -> Unit)? = null): TrackingConfig? {
            val error = errorOrNull()
            return if (error != null) {
                onError?.invoke(error)
                null
            } else {
                create()
            }
        }

        // require throws IllegalArgumentException carrying the first error message, so nothing is
        // created from an invalid state.
        fun build(): TrackingConfig {
            val error = errorOrNull()
            require(error == null) { error.orEmpty() }
            return create()
        }

        // Must only run after errorOrNull has returned null, since that check is what makes the
        // three non-null assertions hold. toSet gives the config its own set, so later changes to
        // the caller's set do not reach it. analysisSpace is normalized only on this path.
        private fun create(): TrackingConfig = TrackingConfig(
            appId = appId!!,
            ingestEndpoint = ingestEndpoint!!,
            ingestToken = ingestToken!!,
            sendMode = sendMode,
            flushBatchSize = flushBatchSize,
            flushIntervalMs = flushIntervalMs,
            maxQueueEvents = maxQueueEvents,
            maxCacheAgeMs = maxCacheAgeMs,
            enableGzip = enableGzip,
            sessionTimeoutMs = sessionTimeoutMs,
            heartbeatIntervalMs = heartbeatIntervalMs,
            autoTrackTypes = autoTrackTypes.toSet(),
            requestTimeoutMs = requestTimeoutMs,
            libDetail = libDetail,
            enableLog = enableLog,
            environment = environment,
            analysisSpace = normalizedAnalysisSpace(analysisSpace)
        )

        // The presence checks run in a fixed order, so with both appId and token missing the
        // message names only appId.
        private fun errorOrNull(): String? {
            val appIdValue = appId ?: return "appId is required"
            val endpoint = ingestEndpoint ?: return "ingestEndpoint is required"
            val token = ingestToken ?: return "ingestToken is required"

            return validationError(
                appId = appIdValue,
                ingestEndpoint = endpoint,
                ingestToken = token,
                flushBatchSize = flushBatchSize,
                flushIntervalMs = flushIntervalMs,
                maxQueueEvents = maxQueueEvents,
                maxCacheAgeMs = maxCacheAgeMs,
                environment = environment,
                analysisSpace = analysisSpace,
                heartbeatIntervalMs = heartbeatIntervalMs
            )
        }

        companion object {
            /**
             * A lowercase letter or digit comes first, followed by up to 63 of lowercase letters,
             * digits, underscores or hyphens, giving 1 to 64 characters. "shop-1" passes, while
             * "Shop" and "-shop" fail.
             */
            private val APP_ID = Regex("^[a-z0-9][a-z0-9_-]{0,63}$")

            /**
             * A throwing variant of validationError for callers that hold raw values and have no
             * builder.
             */
            @JvmStatic
            fun validate(
                appId: String,
                ingestEndpoint: String,
                ingestToken: String,
                flushBatchSize: Int,
                flushIntervalMs: Long,
                maxQueueEvents: Int,
                maxCacheAgeMs: Long,
                environment: DeploymentEnvironment? = null,
                analysisSpace: String? = null,
                heartbeatIntervalMs: Long = 0L
            ) {
                val error = validationError(
                    appId = appId,
                    ingestEndpoint = ingestEndpoint,
                    ingestToken = ingestToken,
                    flushBatchSize = flushBatchSize,
                    flushIntervalMs = flushIntervalMs,
                    maxQueueEvents = maxQueueEvents,
                    maxCacheAgeMs = maxCacheAgeMs,
                    environment = environment,
                    analysisSpace = analysisSpace,
                    heartbeatIntervalMs = heartbeatIntervalMs
                )
                require(error == null) { error.orEmpty() }
            }

            /**
             * The checks run in order and the first failure wins, so one call reports at most one
             * problem. environment is accepted but no rule reads it.
             */
            @JvmStatic
            fun validationError(
                appId: String,
                ingestEndpoint: String,
                ingestToken: String,
                flushBatchSize: Int,
                flushIntervalMs: Long,
                maxQueueEvents: Int,
                maxCacheAgeMs: Long,
                environment: DeploymentEnvironment? = null,
                analysisSpace: String? = null,
                heartbeatIntervalMs: Long = 0L
            ): String? {
                // matches tests the whole string, so a valid id with a trailing space still fails.
                if (!appId.matches(APP_ID)) return "appId must match ^[a-z0-9][a-z0-9_-]{0,63}$"
                if (ingestEndpoint.isBlank()) return "ingestEndpoint must not be blank"
                if (ingestToken.isBlank()) return "ingestToken must not be blank"
                // The range is inclusive: 1 and 100 pass, while 0 and 101 fail.
                if (flushBatchSize !in 1..100) return "flushBatchSize must be in 1..100"
                if (flushIntervalMs <= 0L) return "flushIntervalMs must be > 0"
                if (maxQueueEvents <= 0) return "maxQueueEvents must be > 0"
                if (maxCacheAgeMs <= 0L) return "maxCacheAgeMs must be > 0"
                // Zero passes this check, unlike the interval limits above, which must be greater
                // than zero.
                if (heartbeatIntervalMs < 0L) return "heartbeatIntervalMs must be >= 0"
                // Elvis binds tighter than the comparison, so a null value counts as length 0. The
                // length is taken after trimming, so spaces around the text do not count toward
                // the limit of 100.
                if (analysisSpace?.trim()?.length ?: 0 > 100) return "analysisSpace must be <= 100 characters"
                return null
            }

            /** Trims the analysis space; blank values become null. */
            @JvmStatic
            fun normalizedAnalysisSpace(analysisSpace: String?): String? {
                val trimmed = analysisSpace?.trim()
                // Whitespace alone trims to empty and becomes null, while " a " becomes "a".
                return if (trimmed.isNullOrEmpty()) null else trimmed
            }
        }
    }
}
