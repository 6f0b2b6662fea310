/*
 * A Flutter plugin that answers Dart calls on the "com.telsarel.channel_kit/channel" method
 * channel with the system user agent, with install-channel strings read from several sources, and
 * with SDK initialisation results. onAttachedToEngine stores the application context and registers
 * this object as the call handler. The activity callbacks keep the activity field current, and
 * onDetachedFromEngine unregisters the handler and clears state. onMethodCall dispatches on the
 * method name. Channel lookups prefer the activity as Context and fall back to the application
 * context, replying an empty string on failure, while the init calls reply false. Unknown names
 * get notImplemented.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;

import com.tencent.vasdolly.helper.ChannelReaderUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class ChannelKitPlugin implements FlutterPlugin, ActivityAware, MethodCallHandler {
    /**
     * Set in onAttachedToEngine and nulled in onDetachedFromEngine; kept so the handler can be
     * removed on detach.
     */
    public MethodChannel channel;
    /**
     * Application context from the engine binding, used when no activity is attached; it is null
     * after engine detach.
     */
    public Context context;
    /**
     * Null whenever no activity is attached, including during configuration changes, so lookups
     * then fall back to context and initAppLog replies false.
     */
    public Activity activity;

    // Trims the value; an empty value or the "KP_STORE_CHANNEL" marker yields an empty string.
    public static String normalizeChannel(String raw) {
        String trimmed = raw != null ? StringsKt.trim(raw).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        // Null input reaches this point as an empty string too; for example " KP_STORE_CHANNEL\n"
        // trims to the marker and returns "", while " store1 " returns "store1".
        if (trimmed.length() == 0 || trimmed.equals("KP_STORE_CHANNEL")) {
            return "";
        }
        return trimmed;
    }

    @Override
    public final void onAttachedToActivity(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        this.context = binding.applicationContext;
        MethodChannel methodChannel = new MethodChannel(binding.binaryMessenger, "com.telsarel.channel_kit/channel");
        this.channel = methodChannel;
        methodChannel.setMethodCallHandler(this);
    }

    @Override
    public final void onDetachedFromActivity() {
        this.activity = null;
    }

    @Override
    public final void onDetachedFromActivityForConfigChanges() {
        this.activity = null;
    }

    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Calling getClass on a null binding throws NullPointerException before any state is
        // cleared.
        binding.getClass();
        MethodChannel methodChannel = this.channel;
        if (methodChannel != null) {
            // Removing the handler stops further Dart calls from reaching this instance after its
            // context is gone.
            methodChannel.setMethodCallHandler(null);
        }
        this.channel = null;
        this.context = null;
    }

    @Override
    public final void onMethodCall(MethodCall call, Result result) {
        String method = call.method;

        if (method != null) {
            switch (method) {
                case "getSystemUserAgent":
                    // The property may be absent, in which case an empty string is sent instead of
                    // null.
                    String value = System.getProperty("http.agent");
                    String phoneUa = value == null ? "" : value;
                    result.success(phoneUa);
                    return;
                case "initAppLog":
                    try {
                        String appId = call.argument("appId");
                        // appId is trimmed, but channel is passed on untrimmed; a missing argument
                        // becomes an empty string for each.
                        appId = appId != null ? StringsKt.trim(appId).toString() : "";
                        String channel = call.argument("channel");
                        if (channel == null) channel = "";

                        Context ctx = this.context;
                        Activity act = this.activity;
                        // All three are required: a blank appId or a missing context or activity
                        // replies false without touching the SDK.
                        if (appId.length() == 0 || ctx == null || act == null) {
                            result.success(false);
                            return;
                        }

                        AppLogConfig bdConfig = new AppLogConfig(appId, channel);
                        bdConfig.endpoints = AppLogEndpoints.DEFAULT;
                        bdConfig.h = false;
                        bdConfig.f = false;
                        AppLog.INSTANCE.r = true;
                        bdConfig.c = true;
                        // Init receives both the application context and the current activity,
                        // then tracking starts for that same activity; an exception from either
                        // call is caught below and reported as false.
                        AppLog.init(ctx, bdConfig, act);
                        AppLogActivityTracker.startTracking(ctx, act);
                        result.success(true);
                        return;
                    } catch (Exception e) {
                        result.success(false);
                        return;
                    }
                case "getHumeChannel":
                    try {
                        // An Activity is itself a Context, so it is tried first and the
                        // application context is used only when no activity is attached.
                        Context ctx = this.activity;
                        if (ctx == null) {
                            ctx = this.context;
                        }
                        if (ctx == null) {
                            result.success("");
                            return;
                        }
                        // A null from the reader is sent as "" so Dart always receives a string.
                        String raw = HumeChannelReader.readChannel(ctx);
                        result.success(raw != null ? raw : "");
                        return;
                    } catch (Exception e) {
                        result.success("");
                        return;
                    }
                case "getTencentChannel":
                    try {
                        Context ctx = this.activity;
                        if (ctx == null) {
                            ctx = this.context;
                        }
                        if (ctx == null) {
                            result.success("");
                            return;
                        }
                        String raw = ChannelReaderUtil.getChannel(ctx);
                        String trimmed = raw != null ? StringsKt.trim(raw).toString() : null;
                        String channelResult = trimmed == null ? "" : trimmed;
                        if (channelResult.length() == 0) {
                            channelResult = "";
                        } else {
                            // Locale.ROOT keeps the comparison independent of the device language,
                            // so a value such as " Unknown " trims, lowercases to "unknown" and is
                            // replied as "".
                            String lower = channelResult.toLowerCase(Locale.ROOT);
                            if (lower.equals("null") || lower.equals("unknown")) {
                                channelResult = "";
                            }
                        }
                        result.success(channelResult);
                        return;
                    } catch (Exception e) {
                        result.success("");
                        return;
                    }
                case "getKuaishouChannel":
                    try {
                        Context ctx = this.activity;
                        if (ctx == null) {
                            ctx = this.context;
                        }
                        if (ctx == null) {
                            result.success("");
                            return;
                        }
                        // The channel is read from the installed APK only once and cached.
                        if (!KuaishouChannelCache.read) {
                            KuaishouChannelCache.read = true;
                            try {
                                // sourceDir is the path of the installed APK, which the reader
                                // parses for the channel.
                                String srcDir = ctx.getApplicationInfo().sourceDir;
                                KuaishouChannelCache.channel = KuaishouChannelReader.readChannel(new File(srcDir));
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        String cached = KuaishouChannelCache.channel;
                        result.success(cached == null ? "" : cached);
                        return;
                    } catch (Exception e) {
                        result.success("");
                        return;
                    }
                case "getStoreChannel": {
                    Context ctx = this.activity;
                    if (ctx == null) {
                        ctx = this.context;
                    }
                    if (ctx == null) {
                        result.success("");
                        return;
                    }
                    String storeChannel;
                    try {
                        AssetManager assets = ctx.getAssets();
                        // A missing "source_channel" asset throws here and is caught below,
                        // leaving storeChannel empty so the manifest fallback runs.
                        InputStream input = assets.open("source_channel");
                        Charset utf8 = Charsets.UTF_8;
                        InputStreamReader reader = new InputStreamReader(input, utf8);
                        BufferedReader br = new BufferedReader(reader, 8192);
                        try {
                            // The whole asset is read as UTF-8 text; a trailing newline or the
                            // marker value is removed or rejected by normalizeChannel.
                            String content = TextStreamsKt.readText(br);
                            storeChannel = normalizeChannel(content);
                        } catch (Throwable innerEx) {
                            // On a read failure the reader is closed with the original exception
                            // preserved, then the exception reaches the outer catch and the
                            // channel becomes "".
                            try {
                                throw innerEx;
                            } finally {
                                CloseableKt.closeFinally(br, innerEx);
                            }
                        }
                        br.close();
                    } catch (Exception e) {
                        storeChannel = "";
                    }
                    // A non-empty asset value takes priority, and the manifest is consulted only
                    // when the asset is missing, blank or holds the marker.
                    if (storeChannel.length() > 0) {
                        result.success(storeChannel);
                        return;
                    }
                    // Falls back to the "CHANNEL" meta-data entry of the manifest.
                    String manifestChannel = "";
                    try {
                        PackageManager pm = ctx.getPackageManager();
                        // GET_META_DATA is required, because without it metaData is not filled in
                        // and the lookup always falls through to "".
                        ApplicationInfo info = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                        Bundle metaData = info.metaData;
                        // Bundle.getString returns null for a missing key or a non-string value
                        // such as a numeric meta-data entry, and normalizeChannel turns that null
                        // into "".
                        String channelResult = metaData != null ? metaData.getString("CHANNEL") : null;
                        manifestChannel = normalizeChannel(channelResult);
                    } catch (Exception e) {
                        // An unreadable manifest leaves the channel empty.
                    }
                    result.success(manifestChannel);
                    return;
                }
                case "initGdtAction":
                    try {
                        Context ctx = this.activity;
                        if (ctx == null) {
                            ctx = this.context;
                        }
                        if (ctx == null) {
                            result.success(false);
                            return;
                        }

                        GdtUserAction gdt = GdtUserAction.INSTANCE;
                        // Each missing argument is replaced by an empty string, so init always
                        // receives four non-null strings plus the context.
                        String userActionSetId = call.argument("userActionSetId");
                        if (userActionSetId == null) userActionSetId = "";
                        String secretKey = call.argument("secretKey");
                        if (secretKey == null) secretKey = "";
                        String sourceChannel = call.argument("sourceChannel");
                        if (sourceChannel == null) sourceChannel = "";
                        String channelId = call.argument("channelId");
                        if (channelId == null) channelId = "";

                        Boolean initialized = gdt.init(userActionSetId, secretKey, sourceChannel, channelId, ctx);
                        // The Boolean from init is forwarded as it is, without mapping null to
                        // false.
                        result.success(initialized);
                        return;
                    } catch (Exception e) {
                        result.success(false);
                        return;
                    }
            }
        }

        // Reached for a null method name and for any name that no case matches.
        result.notImplemented();
    }

    @Override
    public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // Restores the activity that onDetachedFromActivityForConfigChanges cleared, so
        // activity-dependent calls work again after a rotation.
        this.activity = binding.getActivity();
    }
}
