/*
 * Exposes a static facade that Java and Kotlin callers use to drive one TrackingEngine instance,
 * forwarding each public call to it. Command methods wrap the engine call in try/catch and log a
 * Throwable through TrackingLog instead of passing it to the host. Query methods use runCatching
 * and return a fixed fallback (empty string, empty set or map, false, null or -1) when the engine
 * throws. The object keeps no state besides the engine, so identity, consent, super properties and
 * auto-track settings all live there. setup validates the config before it reaches the engine and
 * reports a rejection both to logcat and to the engine.
 */
package com.telmelio.ability.tracking.core

import android.content.Context
import android.util.Log
import android.view.View

import com.telmelio.ability.tracking.config.TrackingConfig
import com.telmelio.ability.tracking.diagnostic.DiagnosticListener
import com.telmelio.ability.tracking.protocol.AutoTrackType
import com.telmelio.ability.tracking.protocol.DeploymentEnvironment
import com.telmelio.ability.tracking.protocol.StandardTrackingEvent
import com.telmelio.ability.tracking.util.TrackingLog

import unnamed.DynamicSuperPropertiesProvider

/**
 * 埋点 Android（Ability SDK）对外唯一入口（静态单例）。
 *
 * 调用前须先 [setup]。所有公开方法均捕获异常，不向宿主抛出。
 *
 * @see TrackingConfig
 * @see DiagnosticListener 进程内诊断回调，见 [setDiagnosticListener]
 */
object AbilityTracking {

    /**
     * Used only by reportSetupFailure, which writes through android.util.Log directly rather than
     * through TrackingLog like the other failure paths.
     */
    private const val LOG_TAG = "AbilityTracking"
    /**
     * Created once when the object is first initialized; every facade method talks to this same
     * instance, and setup configures it in place.
     */
    private val engine = TrackingEngine()

    /** 初始化 SDK。须在使用其它 API 之前调用。 */
    @JvmStatic
    fun setup(context: Context, config: TrackingConfig) {
        try {
            // A non-null message from validationError means the config is rejected, so
            // engine.setup is never reached for an invalid config.
            val error = config.validationError()
            if (error != null) {
                reportSetupFailure(error)
                return
            }
            engine.setup(context, config)
        } catch (t: Throwable) {
            // Uses the exception message, or the simple class name when there is none; a
            // message-less IllegalStateException is reported as "IllegalStateException".
            reportSetupFailure(t.message ?: t.javaClass.simpleName)
        }
    }

    /**
     * Shared by the validation path and the catch path, so both kinds of setup failure reach
     * logcat and engine.onSetupRejected in the same form.
     */
    private fun reportSetupFailure(reason: String) {
        Log.e(LOG_TAG, "setup failed: $reason")
        engine.onSetupRejected(reason)
    }

    /**
     * The listener is handed to the engine unchanged, and a null value is passed through as is.
     */
    @JvmStatic
    fun setDiagnosticListener(listener: DiagnosticListener?) {
        try {
            engine.setDiagnosticListener(listener)
        } catch (t: Throwable) {
            TrackingLog.e("setDiagnosticListener failed", t)
        }
    }

    /**
     * A Throwable from the engine yields an empty string, so callers get a non-null value even
     * when the lookup fails.
     */
    @JvmStatic
    fun getDistinctId(): String = runCatching { engine.distinctId }.getOrDefault("")

    @JvmStatic
    fun getAnonymousId(): String = runCatching { engine.anonymousId }.getOrDefault("")

    /**
     * A failed lookup also gives null, so a null result does not tell the caller whether the
     * engine returned null or threw.
     */
    @JvmStatic
    fun getLoginId(): String? = runCatching { engine.loginId }.getOrNull()

    @JvmStatic
    fun resetAnonymousId() {
        try {
            engine.resetAnonymousId()
        } catch (t: Throwable) {
            TrackingLog.e("resetAnonymousId failed", t)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun login(loginId: String, emitSignup: Boolean = true) {
        try {
            engine.login(loginId, emitSignup)
        } catch (t: Throwable) {
            TrackingLog.e("login failed", t)
        }
    }

    @JvmStatic
    fun logout() {
        try {
            engine.logout()
        } catch (t: Throwable) {
            TrackingLog.e("logout failed", t)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun bindIdentity(
        identityKey: String,
        identityValue: String,
        properties: Map<String, Any?>? = null,
    ) {
        try {
            engine.bindIdentity(identityKey, identityValue, properties)
        } catch (t: Throwable) {
            TrackingLog.e("bindIdentity failed", t)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun unbindIdentity(
        identityKey: String,
        identityValue: String,
        properties: Map<String, Any?>? = null,
    ) {
        try {
            engine.unbindIdentity(identityKey, identityValue, properties)
        } catch (t: Throwable) {
            TrackingLog.e("unbindIdentity failed", t)
        }
    }

    @JvmStatic
    fun enable() {
        try {
            engine.enable()
        } catch (t: Throwable) {
            TrackingLog.e("enable failed", t)
        }
    }

    @JvmStatic
    fun disable() {
        try {
            engine.disable()
        } catch (t: Throwable) {
            TrackingLog.e("disable failed", t)
        }
    }

    @JvmStatic
    fun flush() {
        try {
            engine.flush()
        } catch (t: Throwable) {
            TrackingLog.e("flush failed", t)
        }
    }

    @JvmStatic
    fun setConsent(granted: Boolean) {
        try {
            engine.setConsent(granted)
        } catch (t: Throwable) {
            TrackingLog.e("setConsent failed", t)
        }
    }

    /**
     * A failure reads as false, so callers treat an engine error the same as consent not granted.
     */
    @JvmStatic
    fun isConsentGranted(): Boolean = runCatching { engine.isConsentGranted() }.getOrDefault(false)

    /**
     * As with consent, an exception makes this report false rather than propagating.
     */
    @JvmStatic
    fun isEnabled(): Boolean = runCatching { engine.isEnabled() }.getOrDefault(false)

    /**
     * 仅供测试使用：等待 Bridge 侧异步工作完成（连续两次等待引擎空闲）。
     */
    @JvmStatic
    @JvmOverloads
    fun awaitBridgeWork(timeoutMs: Long = 5000L): Boolean = runCatching {
        // The second wait runs only if the first returned true, because && short-circuits. Each
        // wait may take up to timeoutMs, so with the default of 5000 the call can block for about
        // 10000 ms in total.
        engine.awaitIdleForTesting(timeoutMs) && engine.awaitIdleForTesting(timeoutMs)
    }.getOrElse { t ->
        TrackingLog.e("awaitBridgeWork failed", t)
        // An exception is logged and reported as false, the same result as a wait that did not
        // reach idle.
        false
    }

    /** 仅供测试使用：读取当前缓冲区中待发事件数。失败返回 -1。 */
    @JvmStatic
    fun debugPendingCountForTesting(): Int =
        runCatching { engine.debugPendingCountForTesting() }.getOrDefault(-1)

    // -- Navigation ------------------------------------------------------------------

    @JvmStatic
    fun setAutoTrackLifecycleHost(host: AutoTrackLifecycleHost?) {
        try {
            engine.setAutoTrackLifecycleHost(host)
        } catch (t: Throwable) {
            TrackingLog.e("setAutoTrackLifecycleHost failed", t)
        }
    }

    @JvmStatic
    fun setAutoTrackTypes(types: Set<AutoTrackType>) {
        try {
            engine.setAutoTrackTypes(types)
        } catch (t: Throwable) {
            TrackingLog.e("setAutoTrackTypes failed", t)
        }
    }

    /**
     * Falls back to an empty set when the engine throws, which looks the same as having no
     * auto-track types configured.
     */
    @JvmStatic
    fun getAutoTrackTypes(): Set<AutoTrackType> =
        runCatching { engine.getAutoTrackTypes() }.getOrDefault(emptySet())

    @JvmStatic
    @JvmOverloads
    fun setCurrentPage(page: String, title: String? = null, properties: Map<String, Any?>? = null) {
        try {
            engine.setCurrentPage(page, title, properties)
        } catch (t: Throwable) {
            TrackingLog.e("setCurrentPage failed", t)
        }
    }

    // -- 页面忽略名单 ------------------------------------------------------------------

    @JvmStatic
    fun ignoreAutoTrackPage(page: String) {
        try {
            engine.ignoreAutoTrackPage(page)
        } catch (t: Throwable) {
            TrackingLog.e("ignoreAutoTrackPage failed", t)
        }
    }

    @JvmStatic
    fun ignoreAutoTrackPageClass(pageClass: String) {
        try {
            engine.ignoreAutoTrackPageClass(pageClass)
        } catch (t: Throwable) {
            TrackingLog.e("ignoreAutoTrackPageClass failed", t)
        }
    }

    @JvmStatic
    fun ignoreAutoTrackElement(view: View) {
        try {
            // Only the view's identity hash code is passed on, so this call does not hand the View
            // object itself to the engine. Identity hash codes are not guaranteed to be unique
            // across objects.
            engine.ignoreAutoTrackElementTag(System.identityHashCode(view))
        } catch (t: Throwable) {
            TrackingLog.e("ignoreAutoTrackElement failed", t)
        }
    }

    // -- Super properties ------------------------------------------------------------

    @JvmStatic
    fun registerSuperProperties(properties: Map<String, Any?>) {
        try {
            engine.registerSuperProperties(properties)
        } catch (t: Throwable) {
            TrackingLog.e("registerSuperProperties failed", t)
        }
    }

    @JvmStatic
    fun registerDynamicSuperProperties(provider: DynamicSuperPropertiesProvider) {
        try {
            engine.registerDynamicSuperProperties(provider)
        } catch (t: Throwable) {
            TrackingLog.e("registerDynamicSuperProperties failed", t)
        }
    }

    @JvmStatic
    fun unregisterSuperProperty(key: String) {
        try {
            engine.unregisterSuperProperty(key)
        } catch (t: Throwable) {
            TrackingLog.e("unregisterSuperProperty failed", t)
        }
    }

    @JvmStatic
    fun clearSuperProperties() {
        try {
            engine.clearSuperProperties()
        } catch (t: Throwable) {
            TrackingLog.e("clearSuperProperties failed", t)
        }
    }

    /**
     * An engine failure yields an empty map, the same as having no registered super properties.
     */
    @JvmStatic
    fun getSuperProperties(): Map<String, Any?> =
        runCatching { engine.superProperties }.getOrDefault(emptyMap())

    // -- 标准事件（业务级）--------------------------------------------------------------

    @JvmStatic
    @JvmOverloads
    fun trackStandard(event: StandardTrackingEvent, properties: Map<String, Any?>? = null) {
        try {
            engine.trackStandard(event, properties)
        } catch (t: Throwable) {
            TrackingLog.e("trackStandard failed", t)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun track(eventName: String, properties: Map<String, Any?>? = null) {
        try {
            engine.track(eventName, properties)
        } catch (t: Throwable) {
            TrackingLog.e("track failed", t)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun trackPageView(
        page: String,
        title: String? = null,
        properties: Map<String, Any?>? = null,
    ) {
        try {
            engine.trackPageView(page, title, properties)
        } catch (t: Throwable) {
            TrackingLog.e("trackPageView failed", t)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun trackSignup(loginId: String, anonymousId: String, properties: Map<String, Any?>? = null) {
        try {
            // The anonymous id comes from the caller rather than from getAnonymousId, so the two
            // ids may be any pair the caller supplies.
            engine.trackSignup(loginId, anonymousId, properties)
        } catch (t: Throwable) {
            TrackingLog.e("trackSignup failed", t)
        }
    }

    // -- Profile ---------------------------------------------------------------------

    @JvmStatic
    fun profileSet(properties: Map<String, Any?>) {
        try {
            engine.profileSet(properties)
        } catch (t: Throwable) {
            TrackingLog.e("profileSet failed", t)
        }
    }

    @JvmStatic
    fun profileSetOnce(properties: Map<String, Any?>) {
        try {
            engine.profileSetOnce(properties)
        } catch (t: Throwable) {
            TrackingLog.e("profileSetOnce failed", t)
        }
    }

    /**
     * Values are restricted to Number at the type level, so each increment key maps to a numeric
     * delta.
     */
    @JvmStatic
    fun profileIncrement(properties: Map<String, Number>) {
        try {
            engine.profileIncrement(properties)
        } catch (t: Throwable) {
            TrackingLog.e("profileIncrement failed", t)
        }
    }

    /**
     * Each key maps to a list of strings to append, and the type admits no other element type.
     */
    @JvmStatic
    fun profileAppend(properties: Map<String, List<String>>) {
        try {
            engine.profileAppend(properties)
        } catch (t: Throwable) {
            TrackingLog.e("profileAppend failed", t)
        }
    }

    @JvmStatic
    fun profileUnset(keys: List<String>) {
        try {
            engine.profileUnset(keys)
        } catch (t: Throwable) {
            TrackingLog.e("profileUnset failed", t)
        }
    }

    @JvmStatic
    fun profileDelete() {
        try {
            engine.profileDelete()
        } catch (t: Throwable) {
            TrackingLog.e("profileDelete failed", t)
        }
    }

    // -- Item ------------------------------------------------------------------------

    @JvmStatic
    fun itemSet(itemType: String, itemId: String, properties: Map<String, Any?>) {
        try {
            engine.itemSet(itemType, itemId, properties)
        } catch (t: Throwable) {
            TrackingLog.e("itemSet failed", t)
        }
    }

    @JvmStatic
    fun itemDelete(itemType: String, itemId: String) {
        try {
            engine.itemDelete(itemType, itemId)
        } catch (t: Throwable) {
            TrackingLog.e("itemDelete failed", t)
        }
    }

    // -- Analysis space --------------------------------------------------------------

    @JvmStatic
    fun setAnalysisSpace(analysisSpace: String?) {
        try {
            engine.setAnalysisSpace(analysisSpace)
        } catch (t: Throwable) {
            TrackingLog.e("setAnalysisSpace failed", t)
        }
    }

    /**
     * null is returned both when the engine reports no analysis space and when reading it throws.
     */
    @JvmStatic
    fun getAnalysisSpace(): String? = runCatching { engine.analysisSpace }.getOrNull()

    // -- Environment -----------------------------------------------------------------

    @JvmStatic
    fun setEnvironment(environment: DeploymentEnvironment?) {
        try {
            engine.setEnvironment(environment)
        } catch (t: Throwable) {
            TrackingLog.e("setEnvironment failed", t)
        }
    }

    /**
     * As with the analysis space, null covers both an unset environment and a failed read.
     */
    @JvmStatic
    fun getEnvironment(): DeploymentEnvironment? = runCatching { engine.environment }.getOrNull()

    // -- Session ---------------------------------------------------------------------

    @JvmStatic
    fun getSessionId(): String? = runCatching { engine.sessionId }.getOrNull()

    // -- Delete ----------------------------------------------------------------------

    @JvmStatic
    fun deleteAllLocalData() {
        try {
            engine.deleteAllLocalData()
        } catch (t: Throwable) {
            TrackingLog.e("deleteAllLocalData failed", t)
        }
    }

    /**
     * Gives module-internal code the same engine instance without the try/catch wrapping, so
     * exceptions from calls made through it propagate to that code.
     */
    internal fun engine(): TrackingEngine = engine
}
