/*
 * Bridges a Flutter app to an ad SDK: method-channel calls start the SDK, load express, draw and
 * splash ads, show splash and interstitial ads, and destroy ad handles, while ad events travel
 * back over an event channel. Each asynchronous handler passes the SDK or loader a callback that
 * posts the reply to the main-thread handler, and every reply helper swallows exceptions. The
 * current activity, the splash loader and the interstitial loader are shared fields that the
 * lifecycle callbacks set, cancel and clear. Loader events reach Dart through dispatchEvent, which
 * defers to the main thread and drops events while no listener is attached.
 */
package com.telsarel.csj_ad_kit;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.platform.PlatformViewRegistry;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class CsjAdKitPlugin implements FlutterPlugin, ActivityAware, MethodCallHandler, StreamHandler {
    public static final String METHOD_CHANNEL = "com.telsarel.csj_ad_kit/methods";
    public static final String EVENT_CHANNEL = "com.telsarel.csj_ad_kit/events";
    public static final String EXPRESS_VIEW_TYPE = "com.telsarel.csj_ad_kit/express";
    public static final String DRAW_VIEW_TYPE = "com.telsarel.csj_ad_kit/draw";
    /**
     * Empty holder with a private constructor, so this single instance carries no state.
     */
    public static final Companion Companion = new Companion();

    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    /**
     * Set by onListen and cleared by onCancel or engine detach; null means events are dropped.
     */
    private EventSink eventSink;
    /**
     * Bound to the main looper, so every reply and event posted through it runs on the main thread
     * whatever thread the loader callback used.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Context appContext;
    private Activity activity;
    private CsjInterstitialLoader interstitialLoader;
    private CsjSplashLoader splashLoader;
    /**
     * Created once with the plugin and never replaced, so all draw loads share this loader, and
     * its events go through dispatchEvent.
     */
    private final CsjDrawFeedLoader drawLoader = new CsjDrawFeedLoader(new DrawEventFunction(this));

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        appContext = binding.applicationContext;
        MethodChannel channel = new MethodChannel(binding.binaryMessenger, METHOD_CHANNEL);
        this.methodChannel = channel;
        channel.setMethodCallHandler(this);
        EventChannel events = new EventChannel(binding.binaryMessenger, EVENT_CHANNEL);
        this.eventChannel = events;
        events.setStreamHandler(this);

        PlatformViewRegistry registry = binding.platformViewRegistry;
        // The supplier lambda reads the activity field each time it is called, so a factory sees
        // the activity current at view creation rather than the one at registration, possibly
        // null.
        registry.registerViewFactory(
                EXPRESS_VIEW_TYPE,
                new CsjDrawAdViewFactory(() -> activity)
        );
        registry.registerViewFactory(
                DRAW_VIEW_TYPE,
                new CsjDrawAdViewFactory(() -> activity)
        );
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Unhooks both channels and cancels any pending splash or interstitial work before
        // clearing references; destroyAll then releases every handle kept in the registry.
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        methodChannel = null;
        if (eventChannel != null) {
            eventChannel.setStreamHandler(null);
        }
        eventChannel = null;
        eventSink = null;
        appContext = null;
        if (interstitialLoader != null) {
            interstitialLoader.cancel();
        }
        interstitialLoader = null;
        if (splashLoader != null) {
            splashLoader.cancel();
        }
        splashLoader = null;
        CsjAdRegistry.INSTANCE.destroyAll();
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        String method = call.method;
        // A call with no method name is reported as not implemented rather than failing the
        // switch.
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "start":
                handleStart(call, result);
                break;
            case "isReady":
                result.success(CsjAdSdk.INSTANCE.isReady());
                break;
            case "loadExpress":
                handleLoadExpress(call, result);
                break;
            case "loadSplash":
                handleLoadSplash(call, result);
                break;
            case "showPreparedSplash":
                handleShowPreparedSplash(call, result);
                break;
            case "showInterstitial":
                handleShowInterstitial(call, result);
                break;
            case "cancelSplash":
                // Cancels and forgets the splash loader, so a later showPreparedSplash answers
                // "not loaded".
                if (splashLoader != null) {
                    splashLoader.cancel();
                }
                splashLoader = null;
                result.success(true);
                break;
            case "cancelInterstitial":
                // Unlike the splash case, the loader reference is kept here; it is cleared only by
                // a close or error event or by a new show call.
                if (interstitialLoader != null) {
                    interstitialLoader.cancelIfNotShown();
                }
                result.success(true);
                break;
            case "loadDraw":
                handleLoadDraw(call, result);
                break;
            case "destroy": {
                String handleId = call.argument("handleId");
                // A missing handleId is passed on as an empty string, and the registry's return
                // value becomes the reply.
                result.success(CsjAdRegistry.INSTANCE.destroy(handleId != null ? handleId : ""));
                break;
            }
            case "destroyAll":
                CsjAdRegistry.INSTANCE.destroyAll();
                result.success(true);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private void handleStart(MethodCall call, Result result) {
        Context context = appContext;
        // Before onAttachedToEngine, or after detach, there is no context, so the call ends at
        // once with a failure map instead of starting the SDK.
        if (context == null) {
            result.success(MapsKt.mapOf(new Pair[]{
                    new Pair<>("success", false),
                    new Pair<>("skipped", false),
                    new Pair<>("message", "no context")
            }));
            return;
        }
        Map<?, ?> privacy = call.argument("privacy");
        // Each flag is true only if privacy holds a real Boolean under that key; a missing map, a
        // missing key or a non-Boolean value such as "yes" gives false. The && binds before ?:, so
        // a null map never reaches get.
        boolean canUseLocation = privacy != null
                && privacy.get("canUseLocation") instanceof Boolean
                ? (Boolean) privacy.get("canUseLocation") : false;
        boolean alist = privacy != null
                && privacy.get("alist") instanceof Boolean
                ? (Boolean) privacy.get("alist") : false;
        boolean canUsePhoneState = privacy != null
                && privacy.get("canUsePhoneState") instanceof Boolean
                ? (Boolean) privacy.get("canUsePhoneState")
                : false;
        boolean canUseWifiState = privacy != null
                && privacy.get("canUseWifiState") instanceof Boolean
                ? (Boolean) privacy.get("canUseWifiState")
                : false;
        boolean canUseWriteExternal = privacy != null
                && privacy.get("canUseWriteExternal") instanceof Boolean
                ? (Boolean) privacy.get("canUseWriteExternal")
                : false;
        // The one privacy flag that defaults to true when absent or not a Boolean.
        boolean canUseAndroidId = privacy != null
                && privacy.get("canUseAndroidId") instanceof Boolean
                ? (Boolean) privacy.get("canUseAndroidId")
                : true;
        CsjAdSdk.PrivacyParams privacyParams = new CsjAdSdk.PrivacyParams(
                canUseLocation,
                alist,
                canUsePhoneState,
                canUseWifiState,
                canUseWriteExternal,
                canUseAndroidId
        );
        String appId = call.argument("appId");
        String appName = call.argument("appName");
        Boolean useMediation = call.argument("useMediation");
        Boolean debug = call.argument("debug");
        Boolean supportMultiProcess = call.argument("supportMultiProcess");
        Boolean allowShowNotify = call.argument("allowShowNotify");
        // Absent arguments fall back to an empty appId and appName, mediation on, debug off,
        // multi-process off and notifications allowed.
        CsjAdSdk.INSTANCE.start(
                context,
                appId != null ? appId : "",
                appName != null ? appName : "",
                useMediation != null ? useMediation : true,
                debug != null ? debug : false,
                supportMultiProcess != null ? supportMultiProcess : false,
                allowShowNotify != null ? allowShowNotify : true,
                privacyParams,
                map -> {
                    // The SDK may call back on another thread, so the reply is posted to the main
                    // thread before Result is used.
                    mainHandler.post(() -> replyStart(result, map));
                    return Unit.INSTANCE;
                }
        );
    }

    private void replyStart(Result result, Map<String, Object> map) {
        // Exceptions from result.success are swallowed so a failing reply cannot crash the main
        // looper; the same pattern appears in each reply helper below.
        try {
            result.success(map);
        } catch (Throwable ignored) {
        }
    }

    private void handleLoadExpress(MethodCall call, Result result) {
        Activity currentActivity = activity;
        // Express loading needs a live activity; a missing or finishing one gives an immediate
        // empty handle list.
        if (currentActivity != null && !currentActivity.isFinishing()) {
            String requestId = call.argument("requestId");
            // A new loader is made for each request, so concurrent express loads do not share
            // state, and its events go to dispatchEvent.
            CsjExpressFeedLoader loader = new CsjExpressFeedLoader(
                    currentActivity,
                    requestId != null ? requestId : "",
                    new ExpressEventFunction(this)
            );
            String codeId = call.argument("codeId");
            // Sizes are read as Number because Dart may send an int or a double; floatValue
            // accepts both, and a missing size becomes 0.
            Number widthDp = call.argument("widthDp");
            Number heightDp = call.argument("heightDp");
            Integer count = call.argument("count");
            Boolean asBanner = call.argument("asBanner");
            loader.load(
                    codeId != null ? codeId : "",
                    widthDp != null ? widthDp.floatValue() : 0.0F,
                    heightDp != null ? heightDp.floatValue() : 0.0F,
                    count != null ? count : 1,
                    asBanner != null ? asBanner : false,
                    handles -> {
                        mainHandler.post(() -> replyLoadExpress(result, handles));
                        return Unit.INSTANCE;
                    }
            );
            return;
        }
        result.success(Collections.singletonMap("handles", EmptyList.INSTANCE));
    }

    private void replyLoadExpress(Result result, List<String> handles) {
        try {
            result.success(Collections.singletonMap("handles", handles));
        } catch (Throwable ignored) {
        }
    }

    private void handleLoadSplash(MethodCall call, Result result) {
        Activity currentActivity = activity;
        String rawRequestId = call.argument("requestId");
        String requestId = rawRequestId != null ? rawRequestId : "";
        // A blank or missing requestId is replaced by the current nanoTime, so requestId "a1"
        // gives "splash_a1", while "" at nanoTime 987 gives "splash_987".
        String handleId = "splash_" + (StringsKt.isBlank(requestId) ? String.valueOf(System.nanoTime()) : requestId);
        // Unlike the interstitial path, this failure is reported with skipped false; the handleId
        // and requestId are echoed so Dart can match the reply.
        if (currentActivity == null || currentActivity.isFinishing()) {
            result.success(MapsKt.mapOf(new Pair[]{
                    new Pair<>("success", false),
                    new Pair<>("skipped", false),
                    new Pair<>("message", "activity unavailable"),
                    new Pair<>("handleId", handleId),
                    new Pair<>("requestId", requestId)
            }));
            return;
        }
        // Only one splash loader is held: any earlier one is cancelled before it is replaced, and
        // its pending load is abandoned.
        if (splashLoader != null) {
            splashLoader.cancel();
        }
        splashLoader = new CsjSplashLoader(
                currentActivity,
                requestId,
                handleId,
                new SplashEventFunction(this)
        );
        Integer timeoutMs = call.argument("timeoutMs");
        String codeId = call.argument("codeId");
        splashLoader.load(
                codeId != null ? codeId : "",
                timeoutMs != null ? timeoutMs : 4000,
                map -> {
                    mainHandler.post(() -> replyLoadSplash(result, map));
                    return Unit.INSTANCE;
                }
        );
    }

    private void replyLoadSplash(Result result, Map<String, Object> map) {
        try {
            result.success(map);
        } catch (Throwable ignored) {
        }
    }

    private void handleShowPreparedSplash(MethodCall call, Result result) {
        CsjSplashLoader loader = splashLoader;
        String rawRequestId = call.argument("requestId");
        String requestId = rawRequestId != null ? rawRequestId : "";
        // Showing needs a loader whose ad is already prepared; otherwise the call is skipped
        // without error.
        if (loader == null || !loader.hasPreparedAd()) {
            result.success(MapsKt.mapOf(new Pair[]{
                    new Pair<>("shown", false),
                    new Pair<>("skipped", true),
                    new Pair<>("message", "not loaded")
            }));
            return;
        }
        // An empty requestId skips the check and shows whatever ad is prepared; a non-empty one
        // must equal the loader's own id, so a stale show request cannot display a newer splash.
        if (!requestId.isEmpty() && !requestId.equals(loader.getRequestId())) {
            result.success(MapsKt.mapOf(new Pair[]{
                    new Pair<>("shown", false),
                    new Pair<>("skipped", true),
                    new Pair<>("message", "requestId mismatch")
            }));
            return;
        }
        loader.show(activity, map -> {
            mainHandler.post(() -> replyShowPreparedSplash(result, map));
            return Unit.INSTANCE;
        });
    }

    private void replyShowPreparedSplash(Result result, Map<String, Object> map) {
        try {
            result.success(map);
        } catch (Throwable ignored) {
        }
    }

    private void handleShowInterstitial(MethodCall call, Result result) {
        Activity currentActivity = activity;
        String rawRequestId = call.argument("requestId");
        String requestId = rawRequestId != null ? rawRequestId : "";
        // The handleId is built as in handleLoadSplash, with the prefix "interstitial_", and the
        // lambda below captures it for event matching.
        String handleId = "interstitial_" + (StringsKt.isBlank(requestId) ? String.valueOf(System.nanoTime()) : requestId);
        if (currentActivity == null || currentActivity.isFinishing()) {
            result.success(MapsKt.mapOf(new Pair[]{
                    new Pair<>("shown", false),
                    new Pair<>("skipped", true),
                    new Pair<>("message", "activity unavailable"),
                    new Pair<>("handleId", handleId),
                    new Pair<>("requestId", requestId)
            }));
            return;
        }
        // A loader that reports busy blocks a second show, and the call is skipped instead of
        // replacing it.
        if (interstitialLoader != null && interstitialLoader.isBusy()) {
            result.success(MapsKt.mapOf(new Pair[]{
                    new Pair<>("shown", false),
                    new Pair<>("skipped", true),
                    new Pair<>("message", "busy"),
                    new Pair<>("handleId", handleId),
                    new Pair<>("requestId", requestId)
            }));
            return;
        }
        interstitialLoader = new CsjInterstitialLoader(
                currentActivity,
                requestId,
                handleId,
                event -> {
                    handleInterstitialEvent(handleId, event);
                    return Unit.INSTANCE;
                }
        );
        String codeId = call.argument("codeId");
        // A false return means nothing was started, so the loader is dropped at once and the next
        // call does not see it as current.
        boolean started = interstitialLoader.loadAndShow(
                codeId != null ? codeId : "",
                map -> {
                    mainHandler.post(() -> replyShowInterstitial(result, map));
                    return Unit.INSTANCE;
                }
        );
        if (!started) {
            interstitialLoader = null;
        }
    }

    private void handleInterstitialEvent(String handleId, Map<String, Object> event) {
        // Every interstitial event reaches Dart first; the loader is cleared only on a close or
        // error event carrying this call's handleId, so a late event from an earlier loader cannot
        // clear a newer one.
        dispatchEvent(event);
        Object type = event.get("type");
        if (("close".equals(type) || "error".equals(type))
                && Objects.equals(event.get("handleId"), handleId)) {
            interstitialLoader = null;
        }
    }

    private void replyShowInterstitial(Result result, Map<String, Object> map) {
        try {
            result.success(map);
        } catch (Throwable ignored) {
        }
    }

    private void handleLoadDraw(MethodCall call, Result result) {
        Activity currentActivity = activity;
        if (currentActivity == null || currentActivity.isFinishing()) {
            result.success(Collections.singletonMap("handles", EmptyList.INSTANCE));
            return;
        }
        String codeId = call.argument("codeId");
        // Draw sizes arrive as integer pixels, unlike express sizes in dp, and missing values
        // become 0 with a count of 1.
        Integer widthPx = call.argument("widthPx");
        Integer heightPx = call.argument("heightPx");
        Integer count = call.argument("count");
        String requestId = call.argument("requestId");
        // The shared drawLoader receives the activity on each call instead of holding one.
        drawLoader.load(
                currentActivity,
                codeId != null ? codeId : "",
                widthPx != null ? widthPx : 0,
                heightPx != null ? heightPx : 0,
                count != null ? count : 1,
                requestId != null ? requestId : "",
                handles -> {
                    mainHandler.post(() -> replyLoadDraw(result, handles));
                    return Unit.INSTANCE;
                }
        );
    }

    private void replyLoadDraw(Result result, List<String> handles) {
        try {
            result.success(Collections.singletonMap("handles", handles));
        } catch (Throwable ignored) {
        }
    }

    // Events are delivered to the sink on the main thread.
    void dispatchEvent(Map<String, ? extends Object> event) {
        mainHandler.post(() -> dispatchEventToSink(event));
    }

    private void dispatchEventToSink(Map<String, ? extends Object> event) {
        try {
            // A null sink means no Dart listener at delivery time, so the event is dropped and not
            // queued.
            if (eventSink != null) {
                eventSink.success(event);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onListen(Object arguments, EventSink eventSink) {
        this.eventSink = eventSink;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Only the activity is cleared for a configuration change, so loaders survive until
        // reattachment sets the new activity.
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        // A full detach also cancels and forgets the splash and interstitial loaders, since they
        // were built on the departing activity.
        activity = null;
        if (interstitialLoader != null) {
            interstitialLoader.cancel();
        }
        interstitialLoader = null;
        if (splashLoader != null) {
            splashLoader.cancel();
        }
        splashLoader = null;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
