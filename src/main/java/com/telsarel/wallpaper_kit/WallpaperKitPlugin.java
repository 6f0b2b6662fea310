/*
 * Bridges a Flutter method channel to native wallpaper setting, saved-wallpaper records and the
 * live-wallpaper tip and permission-settings flow. The plugin holds the application context while
 * attached to an engine and the current activity while attached to an activity, and the handlers
 * read those fields at call time. Every incoming call gets its Result wrapped in MainThreadResult
 * before dispatch, so replies produced on background threads reach Flutter on the main thread and
 * only once. Wallpaper work goes to WallpaperSetter, records to the store singletons, and most
 * handlers reply with an error when the context they need is null.
 */
package com.telsarel.wallpaper_kit;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telsarel.wallpaper_kit.store.LiveWallpaperStore;
import com.telsarel.wallpaper_kit.store.OemTipStore;
import com.telsarel.wallpaper_kit.store.StaticWallpaperStore;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/** 动态壁纸与轻量本地存储原生逻辑（方法通道 {@value #CHANNEL}）。 */
public final class WallpaperKitPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {

    private static final String TAG = "WallpaperKitPlugin";
    private static final String CHANNEL = "wallpaper_kit/methods";

    /**
     * Sole instance of the member-less Companion class, whose constructor is private.
     */
    public static final Companion Companion = new Companion();

    /**
     * Bound to the main looper when the plugin is constructed; each MainThreadResult uses it to
     * post completions that start off the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MethodChannel channel;

    private Context applicationContext;

    private Activity activity;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        applicationContext = binding.applicationContext;
        // Runs on each engine attach, before the channel handler is registered, so it has already
        // run before any method call can arrive.
        HuaweiImageReaderWorkaround.INSTANCE.apply();
        final MethodChannel ch = new MethodChannel(binding.binaryMessenger, CHANNEL);
        ch.setMethodCallHandler(this);
        channel = ch;
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // The null check covers a detach without a matching attach; clearing the context
        // afterwards sends later handlers into their null-context branches.
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        channel = null;
        applicationContext = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // During a configuration change the activity is null until reattach, so a settings request
        // arriving in that window gets NO_ACTIVITY.
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // From here on only the wrapper is used, so every branch below replies at most once and on
        // the main thread, whichever thread completes it.
        final Result safeResult = new MainThreadResult(result, mainHandler);
        final String method = call.method;
        // A call without a method name is answered like an unknown method.
        if (method == null) {
            safeResult.notImplemented();
            return;
        }
        switch (method) {
            case "setStaticWallpaper":
                setStaticWallpaper(call, safeResult);
                break;
            case "prepareAndSetLiveWallpaper":
                prepareAndSetLiveWallpaper(call, safeResult);
                break;
            case "saveWallpaperStore":
                saveWallpaperStore(call, safeResult);
                break;
            case "oemLiveTipState":
                oemLiveTipState(safeResult);
                break;
            case "setOemLiveTipIgnored":
                setOemLiveTipIgnored(call, safeResult);
                break;
            case "openLiveWallpaperPermissionSettings":
                openLiveWallpaperPermissionSettings(safeResult);
                break;
            default:
                safeResult.notImplemented();
                break;
        }
    }

    private void oemLiveTipState(Result result) {
        final Context context = applicationContext;
        if (context == null) {
            // With no context, a default map is returned instead of an error, so the Dart side
            // always receives the same shape: an empty kind and ignored false.
            result.success(MapsKt.mapOf(
                new Pair<>("kind", ""),
                new Pair<>("ignored", Boolean.FALSE)
            ));
            return;
        }
        result.success(OemTipStore.INSTANCE.state(context));
    }

    private void setOemLiveTipIgnored(MethodCall call, Result result) {
        final Context context = applicationContext;
        if (context == null) {
            result.error("INVALID_ARGS", "数据错误，无法设置", null);
            return;
        }
        final String rawKind = call.argument("kind");
        final String kind = rawKind != null ? StringsKt.trim(rawKind).toString() : "";
        final Boolean ignored = call.argument("ignored");
        // Boolean.TRUE.equals treats a missing or null "ignored" argument as false, so only an
        // explicit true marks the tip as ignored.
        OemTipStore.INSTANCE.setIgnored(context, kind, Boolean.TRUE.equals(ignored));
        final Map<String, Boolean> response = Collections.singletonMap("ok", Boolean.TRUE);
        result.success(response);
    }

    private void openLiveWallpaperPermissionSettings(Result result) {
        final Activity currentActivity = activity;
        // A finishing or destroyed activity is rejected the same way as a missing one, because it
        // cannot start a system page.
        if (currentActivity == null || currentActivity.isFinishing() || currentActivity.isDestroyed()) {
            result.error("NO_ACTIVITY", "无法打开系统页面，请重试", null);
            return;
        }
        // When open returns false, the same NO_ACTIVITY error is sent, so the caller cannot tell
        // the two failures apart.
        if (OemPermissionSettings.INSTANCE.open(currentActivity)) {
            final Map<String, Boolean> response = Collections.singletonMap("ok", Boolean.TRUE);
            result.success(response);
        } else {
            result.error("NO_ACTIVITY", "无法打开系统页面，请重试", null);
        }
    }

    private void saveWallpaperStore(MethodCall call, Result result) {
        final Context context = applicationContext;
        if (context == null) {
            result.error("INVALID_ARGS", "数据错误，无法设置", null);
            return;
        }
        final String rawKind = call.argument("kind");
        final String rawLocalPath = call.argument("localPath");
        final String rawRemoteUrl = call.argument("remoteUrl");
        final String kind = rawKind != null ? StringsKt.trim(rawKind).toString() : "";
        final String localPath = rawLocalPath != null ? StringsKt.trim(rawLocalPath).toString() : "";
        final String remoteUrl = rawRemoteUrl != null ? StringsKt.trim(rawRemoteUrl).toString() : "";

        // Kinds are compared after trimming and case-sensitively: " live " becomes "live" and is
        // accepted, but "Live" fails with INVALID_ARGS. An empty localPath is rejected, while an
        // empty remoteUrl is saved as it is.
        if (localPath.length() == 0 || !(kind.equals(KIND_STATIC) || kind.equals(KIND_LIVE))) {
            result.error("INVALID_ARGS", "数据错误，无法设置", null);
            return;
        }

        if (kind.equals(KIND_STATIC)) {
            StaticWallpaperStore.INSTANCE.save(context, localPath, remoteUrl);
        } else if (kind.equals(KIND_LIVE)) {
            LiveWallpaperStore.INSTANCE.save(context, localPath, remoteUrl);
        }

        final Map<String, Boolean> response = Collections.singletonMap("ok", Boolean.TRUE);
        result.success(response);
    }

    /**
     * The only two kind values accepted by saveWallpaperStore; they must match the exact lowercase
     * strings the Dart side sends.
     */
    private static final String KIND_STATIC = "static";
    private static final String KIND_LIVE = "live";

    private void setStaticWallpaper(MethodCall call, Result result) {
        final Context context = applicationContext;
        if (context == null) {
            result.error("INVALID_ARGS", "数据错误，无法设置", null);
            return;
        }
        // Unlike saveWallpaperStore, the arguments are passed untrimmed and unchecked, and
        // WallpaperSetter takes over the wrapped result and is responsible for completing it.
        WallpaperSetter.INSTANCE.setStaticWallpaper(context, call.argument("localPath"), call.argument("target"), result);
    }

    private void prepareAndSetLiveWallpaper(MethodCall call, Result result) {
        // There is no null check here: activity and applicationContext are passed as they are,
        // even when null, and WallpaperSetter decides how to reply.
        WallpaperSetter.INSTANCE.prepareAndSetLiveWallpaper(activity, applicationContext, call.argument("localPath"), result);
    }

    /** Delivers a result at most once, always on the main thread. */
    public static final class MainThreadResult implements Result {

        private final Result result;
        private final Handler handler;
        /**
         * Set by the first completion attempt and never reset, so one instance answers a single
         * call.
         */
        private final AtomicBoolean completed = new AtomicBoolean(false);

        public MainThreadResult(Result result, Handler handler) {
            this.result = result;
            this.handler = handler;
        }

        @Override
        public void success(Object value) {
            complete(() -> {
                result.success(value);
                return Unit.INSTANCE;
            });
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            complete(() -> {
                result.error(errorCode, errorMessage, errorDetails);
                return Unit.INSTANCE;
            });
        }

        @Override
        public void notImplemented() {
            complete(() -> {
                result.notImplemented();
                return Unit.INSTANCE;
            });
        }

        private void complete(Function0<Unit> action) {
            // compareAndSet lets exactly one of success, error or notImplemented proceed, even
            // across threads; every later attempt is dropped without a log.
            if (!completed.compareAndSet(false, true)) {
                return;
            }
            final Runnable task = () -> runSafely(action);
            // A completion already on the main thread runs synchronously; one from a worker thread
            // is posted and runs on a later main-loop turn.
            if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                task.run();
            } else {
                handler.post(task);
            }
        }

        private static void runSafely(Function0<Unit> action) {
            // Catching Throwable means a failure inside the underlying result is logged under TAG
            // instead of propagating into the caller or the posted runnable.
            try {
                action.invoke();
            } catch (Throwable t) {
                Log.e(TAG, "complete Result failed", t);
            }
        }
    }

    public static final class Companion {
        private Companion() {}
    }
}
