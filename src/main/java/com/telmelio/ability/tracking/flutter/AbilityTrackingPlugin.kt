/*
 * Bridges a Flutter method channel to the native AbilityTracking SDK. When the engine attaches,
 * attach registers this object as the handler for CHANNEL_NAME and tells the SDK to skip Flutter's
 * host activity classes for page auto-tracking. onMethodCall then reads each named call's
 * arguments, with toMap, toNullableMap and parseConfig turning loosely typed channel values into
 * SDK types, and forwards them to AbilityTracking or AutoTrackBridge. Diagnostics travel the other
 * way: once Dart enables them, forwardDiagnostic turns each SDK event into a map and moves it to
 * the main thread, where it is sent back to Dart as "onDiagnostic". detach undoes the handler and
 * context, any diagnostic listener this plugin installed, and queued main-thread posts.
 */
package com.telmelio.ability.tracking.flutter

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.telmelio.ability.tracking.config.TrackingConfig
import com.telmelio.ability.tracking.core.AbilityTracking
import com.telmelio.ability.tracking.diagnostic.DiagnosticEvent
import com.telmelio.ability.tracking.internal.ActivityAutoTrackHost
import com.telmelio.ability.tracking.internal.AutoTrackBridge
import com.telmelio.ability.tracking.protocol.AutoTrackType
import com.telmelio.ability.tracking.protocol.DeploymentEnvironment
import com.telmelio.ability.tracking.protocol.StandardTrackingEvent
import com.telmelio.ability.tracking.protocol.TrackingSendMode
import com.telmelio.ability.tracking.util.TrackingLog
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

/**
 * Flutter Plugin：Dart 端同名 Method channel -> [AbilityTracking]；Android 原生 SDK 实现 [FlutterPlugin] / [MethodCallHandler]。
 */
class AbilityTrackingPlugin : FlutterPlugin, MethodCallHandler {

    @Volatile
    private var channel: MethodChannel? = null
    /**
     * Bound to the main looper and used by postToMain; detach empties its queue, so no diagnostic
     * is dispatched after the plugin has been detached.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Null before attach and after detach; setup checks this and answers NO_CONTEXT instead of
     * calling the SDK without a context.
     */
    private var appContext: Context? = null

    /** 是否已在本插件内为 SDK 注册了 [AbilityTracking.setDiagnosticListener]（避免误清宿主设置的诊断回调）。 */
    private var diagnosticListenerInstalled: Boolean = false

    /**
     * The handler is set on the channel before the field is published. The SDK calls come after
     * the channel is set up, so if they fail the channel still answers Dart.
     */
    internal fun attach(context: Context, messenger: BinaryMessenger) {
        appContext = context
        val ch = MethodChannel(messenger, CHANNEL_NAME)
        ch.setMethodCallHandler(this)
        channel = ch
        try {
            // Flutter's own host activities are excluded from page auto-tracking, so page views
            // for Flutter screens come only through the autoOnPageViewed and autoOnPageLeft calls
            // below.
            AbilityTracking.ignoreAutoTrackPageClass("io.flutter.embedding.android.FlutterActivity")
            AbilityTracking.ignoreAutoTrackPageClass("io.flutter.embedding.android.FlutterFragmentActivity")
            // The app's activities reach auto-tracking through this host once the SDK is enabled.
            AbilityTracking.setAutoTrackLifecycleHost(ActivityAutoTrackHost())
        } catch (e: Throwable) {
            // The failure is only logged; attach completes and the channel stays registered.
            TrackingLog.e("register FlutterActivity ignore failed", e)
        }
    }

    /**
     * Each step clears state that attach or a channel call set. They run in sequence, so an error
     * in the listener reset is swallowed and cannot skip the handler cleanup.
     */
    internal fun detach() {
        channel?.setMethodCallHandler(null)
        channel = null
        appContext = null
        // The listener is cleared only if this plugin installed it, so a diagnostic listener set
        // by the host app survives detach.
        if (diagnosticListenerInstalled) {
            diagnosticListenerInstalled = false
            try {
                AbilityTracking.setDiagnosticListener(null)
            } catch (_: Throwable) {
            }
        }
        // Drops any dispatchDiagnostic posts still queued, so they never run against the cleared
        // channel.
        mainHandler.removeCallbacksAndMessages(null)
    }

    // ==================== FlutterPlugin ====================

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        attach(binding.applicationContext, binding.binaryMessenger)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        detach()
    }

    // ==================== MethodCallHandler ====================

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val method = call.method
        // Any Throwable from a branch is logged in the catch below. Only setup reports it to Dart
        // as an error; every other method answers success with null, so those Dart calls never
        // fail because of an SDK exception.
        try {
            when (method) {
                "setup" -> {
                    // appContext is null before attach or after detach; setup is the only branch
                    // that needs it.
                    val ctx = appContext
                    if (ctx == null) {
                        result.error("NO_CONTEXT", "Application context missing", null)
                        return
                    }
                    @Suppress("UNCHECKED_CAST")
                    val configMap = call.arguments as? Map<String, Any?>
                    AbilityTracking.setup(ctx, parseConfig(configMap))
                    result.success(null)
                }
                "track" -> {
                    // A missing event name is passed on as an empty string, never null; the SDK
                    // decides what to do with it.
                    val event = call.argument<String>("event").orEmpty()
                    val props = toNullableMap(call.argument<Any?>("properties"))
                    AbilityTracking.track(event, props)
                    // The reply is sent only after awaitBridgeWork returns, so the Dart future
                    // completes after that call.
                    AbilityTracking.awaitBridgeWork()
                    result.success(null)
                }
                "login" -> {
                    val loginId = call.argument<String>("loginId").orEmpty()
                    // When Dart omits emitSignup, it defaults to true.
                    val emitSignup = call.argument<Boolean>("emitSignup") ?: true
                    AbilityTracking.login(loginId, emitSignup)
                    result.success(null)
                }
                "logout" -> {
                    AbilityTracking.logout()
                    result.success(null)
                }
                "setConsent" -> {
                    // A missing granted argument counts as false, so the call withdraws consent
                    // rather than granting it.
                    val granted = call.argument<Boolean>("granted") ?: false
                    AbilityTracking.setConsent(granted)
                    result.success(null)
                }
                "isConsentGranted" -> {
                    result.success(AbilityTracking.isConsentGranted())
                }
                "isEnabled" -> {
                    result.success(AbilityTracking.isEnabled())
                }
                "enable" -> {
                    AbilityTracking.enable()
                    AbilityTracking.awaitBridgeWork()
                    result.success(null)
                }
                "disable" -> {
                    AbilityTracking.disable()
                    result.success(null)
                }
                "setEnvironment" -> {
                    val raw = call.argument<String?>("environment")
                    // The raw string, null included, goes to fromWireValue unchanged, and whatever
                    // that returns is handed to setEnvironment.
                    AbilityTracking.setEnvironment(DeploymentEnvironment.fromWireValue(raw))
                    result.success(null)
                }
                "getEnvironment" -> {
                    // Answers null when the SDK has no environment, otherwise the same wire string
                    // that setEnvironment accepts.
                    result.success(AbilityTracking.getEnvironment()?.wireValue)
                }
                "resetAnonymousId" -> {
                    AbilityTracking.resetAnonymousId()
                    result.success(null)
                }
                "setDiagnosticListener" -> {
                    // When enabled is missing, it is treated as false and the listener is removed.
                    val enabled = call.argument<Boolean>("enabled") ?: false
                    if (enabled) {
                        AbilityTracking.setDiagnosticListener { e ->
                            forwardDiagnostic(e)
                        }
                    } else {
                        AbilityTracking.setDiagnosticListener(null)
                    }
                    // The flag is set only after the SDK call succeeds, so detach clears the
                    // listener only when this plugin owns it.
                    diagnosticListenerInstalled = enabled
                    result.success(null)
                }
                "trackPageView" -> {
                    val pageId = call.argument<String>("pageId").orEmpty()
                    val pageName = call.argument<String?>("pageName")
                    val props = toNullableMap(call.argument<Any?>("properties"))
                    AbilityTracking.trackPageView(pageId, pageName, props)
                    result.success(null)
                }
                "setCurrentPage" -> {
                    val pageId = call.argument<String>("pageId").orEmpty()
                    val pageName = call.argument<String?>("pageName")
                    val props = toNullableMap(call.argument<Any?>("properties"))
                    AbilityTracking.setCurrentPage(pageId, pageName, props)
                    result.success(null)
                }
                "autoOnPageViewed" -> {
                    val pageId = call.argument<String>("pageId").orEmpty()
                    val pageName = call.argument<String?>("pageName")
                    val extra = toNullableMap(call.argument<Any?>("extra"))
                    AutoTrackBridge.onPageViewed(pageId, pageName, extra)
                    result.success(null)
                }
                "autoOnPageLeft" -> {
                    // Dart integers may arrive as Int or Long, so the value is read as Number;
                    // 1500 becomes 1500L. A missing or non-numeric value becomes 0.
                    val durationMs = (call.argument<Any>("durationMs") as? Number)?.toLong() ?: 0L
                    val pageId = call.argument<String>("pageId").orEmpty()
                    val extra = toNullableMap(call.argument<Any?>("extra"))
                    AutoTrackBridge.onPageLeft(pageId, durationMs, extra)
                    result.success(null)
                }
                "autoOnElementInteracted" -> {
                    val pageId = call.argument<String>("pageId").orEmpty()
                    val elementId = call.argument<String>("elementId").orEmpty()
                    val elementName = call.argument<String?>("elementName")
                    // When Dart sends no action, "click" is used.
                    val action = call.argument<String>("action") ?: "click"
                    val extra = toNullableMap(call.argument<Any?>("extra"))
                    AutoTrackBridge.onElementInteracted(pageId, elementId, elementName, action, extra)
                    result.success(null)
                }
                "ignoreAutoTrackElement" -> {
                    // Android 端为空实现
                    result.success(null)
                }
                "ignoreAutoTrackPage" -> {
                    val pageId = call.argument<String>("pageId").orEmpty()
                    AbilityTracking.ignoreAutoTrackPage(pageId)
                    result.success(null)
                }
                "ignoreAutoTrackPageClass" -> {
                    val className = call.argument<String>("className").orEmpty()
                    AbilityTracking.ignoreAutoTrackPageClass(className)
                    result.success(null)
                }
                "trackStandard" -> {
                    // An unknown or missing wire value makes fromWireValue return null; the call
                    // then answers INVALID_EVENT and nothing is tracked.
                    val wire = call.argument<String>("event")
                    val std = StandardTrackingEvent.fromWireValue(wire)
                    if (std == null) {
                        result.error("INVALID_EVENT", "Unknown standard event: $wire", null)
                        return
                    }
                    AbilityTracking.trackStandard(std, toNullableMap(call.argument<Any?>("properties")))
                    result.success(null)
                }
                "registerSuperProperties" -> {
                    // Unlike toNullableMap, toMap turns missing properties into an empty map,
                    // because this SDK call takes a non-null map.
                    AbilityTracking.registerSuperProperties(toMap(call.argument<Any?>("properties")))
                    result.success(null)
                }
                "getSuperProperties" -> {
                    result.success(AbilityTracking.getSuperProperties())
                }
                "profileSet" -> {
                    AbilityTracking.profileSet(toMap(call.argument<Any?>("properties")))
                    result.success(null)
                }
                "profileSetOnce" -> {
                    AbilityTracking.profileSetOnce(toMap(call.argument<Any?>("properties")))
                    result.success(null)
                }
                "profileIncrement" -> {
                    // Only numeric values are kept, in their original order: {"a": 1, "b": "x"}
                    // becomes {"a": 1}.
                    val raw = toMap(call.argument<Any?>("properties"))
                    val nums = LinkedHashMap<String, Number>()
                    for ((k, v) in raw) {
                        if (v is Number) nums[k] = v
                    }
                    AbilityTracking.profileIncrement(nums)
                    result.success(null)
                }
                "profileAppend" -> {
                    // Entries whose value is not a list are dropped. List items become strings and
                    // nulls are removed: ["x", null, 3] becomes ["x", "3"].
                    val raw = toMap(call.argument<Any?>("properties"))
                    val lists = LinkedHashMap<String, List<String>>()
                    for ((k, v) in raw) {
                        if (v is List<*>) {
                            lists[k] = v.mapNotNull { it?.toString() }
                        }
                    }
                    AbilityTracking.profileAppend(lists)
                    result.success(null)
                }
                "profileUnset" -> {
                    // A missing keys list becomes empty; null items are dropped and the others are
                    // converted to strings.
                    val keys = call.argument<List<*>>("keys")?.mapNotNull { it?.toString() } ?: emptyList()
                    AbilityTracking.profileUnset(keys)
                    result.success(null)
                }
                "profileDelete" -> {
                    AbilityTracking.profileDelete()
                    result.success(null)
                }
                "bindIdentity" -> {
                    val key = call.argument<String>("key").orEmpty()
                    val value = call.argument<String>("value").orEmpty()
                    val props = toNullableMap(call.argument<Any?>("properties"))
                    AbilityTracking.bindIdentity(key, value, props)
                    result.success(null)
                }
                "unbindIdentity" -> {
                    val key = call.argument<String>("key").orEmpty()
                    val value = call.argument<String>("value").orEmpty()
                    val props = toNullableMap(call.argument<Any?>("properties"))
                    AbilityTracking.unbindIdentity(key, value, props)
                    result.success(null)
                }
                "itemSet" -> {
                    val type = call.argument<String>("itemType").orEmpty()
                    val id = call.argument<String>("itemId").orEmpty()
                    val props = toMap(call.argument<Any?>("properties"))
                    AbilityTracking.itemSet(type, id, props)
                    result.success(null)
                }
                "itemDelete" -> {
                    val type = call.argument<String>("itemType").orEmpty()
                    val id = call.argument<String>("itemId").orEmpty()
                    AbilityTracking.itemDelete(type, id)
                    result.success(null)
                }
                "getDistinctId" -> {
                    result.success(AbilityTracking.getDistinctId())
                }
                "getAnonymousId" -> {
                    result.success(AbilityTracking.getAnonymousId())
                }
                "getLoginId" -> {
                    result.success(AbilityTracking.getLoginId())
                }
                "getSessionId" -> {
                    result.success(AbilityTracking.getSessionId())
                }
                "getAnalysisSpace" -> {
                    result.success(AbilityTracking.getAnalysisSpace())
                }
                "setAnalysisSpace" -> {
                    AbilityTracking.setAnalysisSpace(call.argument<String>("space"))
                    result.success(null)
                }
                "setAutoTrackTypes" -> {
                    AbilityTracking.setAutoTrackTypes(parseAutoTrackTypes(call.argument<Any?>("types")))
                    result.success(null)
                }
                "getAutoTrackTypes" -> {
                    // Types are sent as enum names, the same strings parseAutoTrackTypes accepts
                    // through valueOf.
                    result.success(AbilityTracking.getAutoTrackTypes().map { it.name })
                }
                "flush" -> {
                    // The flush and awaitBridgeWork pair runs twice, one after the other, before
                    // the reply is sent.
                    AbilityTracking.flush()
                    AbilityTracking.awaitBridgeWork()
                    AbilityTracking.flush()
                    AbilityTracking.awaitBridgeWork()
                    result.success(null)
                }
                "deleteAllLocalData" -> {
                    AbilityTracking.deleteAllLocalData()
                    result.success(null)
                }
                "trackSignup" -> {
                    val newId = call.argument<String>("newDistinctId").orEmpty()
                    val originalId = call.argument<String>("originalId").orEmpty()
                    val props = toNullableMap(call.argument<Any?>("properties"))
                    AbilityTracking.trackSignup(newId, originalId, props)
                    result.success(null)
                }
                "clearSuperProperties" -> {
                    AbilityTracking.clearSuperProperties()
                    result.success(null)
                }
                "unregisterSuperProperty" -> {
                    AbilityTracking.unregisterSuperProperty(call.argument<String>("key").orEmpty())
                    result.success(null)
                }
                "debugPendingCountForTesting" -> {
                    result.success(AbilityTracking.debugPendingCountForTesting())
                }
                else -> result.notImplemented()
            }
        } catch (e: Throwable) {
            TrackingLog.e("MethodChannel $method failed", e)
            // setup is the one method whose failure reaches Dart, with the exception message
            // attached.
            if (method == "setup") {
                result.error("SETUP_FAILED", e.message, null)
            } else {
                result.success(null)
            }
        }
    }

    // ==================== 解析 ====================

    private fun parseConfig(map: Map<String, Any?>?): TrackingConfig {
        // With a null map this throws IllegalArgumentException carrying "setup args required",
        // which onMethodCall reports as SETUP_FAILED.
        requireNotNull(map) { "setup args required" }
        // appId, ingestEndpoint and ingestToken fall back to an empty string when missing or not
        // strings. An optional field is set only when its key has the right type, and an unknown
        // sendMode or environment is skipped, leaving the builder's value.
        val builder = TrackingConfig.Builder()
            .appId(map["appId"] as? String ?: "")
            .ingestEndpoint(map["ingestEndpoint"] as? String ?: "")
            .ingestToken(map["ingestToken"] as? String ?: "")

        (map["sendMode"] as? String)?.let { s ->
            runCatching { TrackingSendMode.valueOf(s) }.getOrNull()?.let { builder.sendMode(it) }
        }
        (map["flushBatchSize"] as? Number)?.let { builder.flushBatchSize(it.toInt()) }
        (map["flushIntervalMs"] as? Number)?.let { builder.flushIntervalMs(it.toLong()) }
        (map["maxQueueEvents"] as? Number)?.let { builder.maxQueueEvents(it.toInt()) }
        (map["maxCacheAgeMs"] as? Number)?.let { builder.maxCacheAgeMs(it.toLong()) }
        (map["enableGzip"] as? Boolean)?.let { builder.enableGzip(it) }
        (map["sessionTimeoutMs"] as? Number)?.let { builder.sessionTimeoutMs(it.toLong()) }
        (map["heartbeatIntervalMs"] as? Number)?.let { builder.heartbeatIntervalMs(it.toLong()) }
        (map["requestTimeoutMs"] as? Number)?.let { builder.requestTimeoutMs(it.toLong()) }
        (map["libDetail"] as? String)?.let { builder.libDetail(it) }
        (map["enableLog"] as? Boolean)?.let { builder.enableLog(it) }
        (map["environment"] as? String)?.let { wire ->
            DeploymentEnvironment.fromWireValue(wire)?.let { builder.environment(it) }
        }
        (map["analysisSpace"] as? String)?.let { builder.analysisSpace(it) }

        // autoTrackTypes is always set: a missing or non-list value gives an empty set, not the
        // builder's own value.
        builder.autoTrackTypes(parseAutoTrackTypes(map["autoTrackTypes"]))
        return builder.build()
    }

    /**
     * A value that is not a list gives an empty set. Each item is converted to a string and
     * matched with valueOf. Nulls and unknown names are dropped, and toSet merges duplicates, so a
     * list holding one known name twice gives one type.
     */
    private fun parseAutoTrackTypes(raw: Any?): Set<AutoTrackType> {
        val list = raw as? List<*> ?: return emptySet()
        return list.mapNotNull { item ->
            val name = item?.toString() ?: return@mapNotNull null
            runCatching { AutoTrackType.valueOf(name) }.getOrNull()
        }.toSet()
    }

    // ==================== Map 工具 ====================

    private fun toNullableMap(value: Any?): Map<String, Any?>? {
        // Separates an absent argument (null) from a present one; a present value that is not a
        // map still becomes an empty map, not null.
        if (value == null) return null
        return toMap(value)
    }

    /**
     * Builds a new map that keeps insertion order. Keys become strings and null keys are skipped:
     * {1: "a", null: "b"} becomes {"1": "a"}. Values are copied as they are, and any non-map input
     * gives an empty map.
     */
    private fun toMap(value: Any?): Map<String, Any?> {
        if (value == null) return emptyMap()
        if (value is Map<*, *>) {
            val out = LinkedHashMap<String, Any?>()
            for ((k, v) in value) {
                if (k == null) continue
                out[k.toString()] = v
            }
            return out
        }
        return emptyMap()
    }

    /**
     * Builds the map on the thread that reports the event, sending code as its enum name. Errors
     * are only logged, so a failing forward never reaches the SDK.
     */
    internal fun forwardDiagnostic(e: DiagnosticEvent) {
        try {
            val map = hashMapOf<String, Any?>(
                "code" to e.code.name,
                "message" to e.message,
                "eventId" to e.eventId,
                "detail" to e.detail,
            )
            // MethodChannel.invokeMethod has to run on the platform (main) thread, so the send
            // goes through postToMain.
            postToMain {
                dispatchDiagnostic(map)
            }
        } catch (ex: Throwable) {
            TrackingLog.e("forwardDiagnostic failed", ex)
        }
    }

    private fun postToMain(action: () -> Unit) {
        // On the main thread the action runs at once; from any other thread it is queued on
        // mainHandler, which detach can empty.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post(action)
        }
    }

    private fun dispatchDiagnostic(map: HashMap<String, Any?>) {
        try {
            // channel is null after detach, so a late dispatch sends nothing, and a throw from
            // invokeMethod is only logged.
            channel?.invokeMethod("onDiagnostic", map)
        } catch (ex: Throwable) {
            TrackingLog.e("forwardDiagnostic dispatch failed", ex)
        }
    }

    companion object {
        /**
         * The Dart side must use this exact name; attach creates the channel with it.
         */
        const val CHANNEL_NAME = "com.telmelio.ability/tracking"
    }
}
