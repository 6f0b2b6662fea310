/*
 * Serializes startup of the ad SDK so that concurrent requests trigger a single init-and-start
 * sequence. The first caller sets starting, leaves the lock and calls init then start; later
 * callers only append their callback to waiting. When the SDK's start callback fires, finish
 * snapshots and clears the waiting list under the lock, then invokes every queued callback outside
 * it with the same result map. Once the SDK reports started, new requests are answered at once as
 * skipped; after a failure starting is reset, so the next request tries again.
 */
package com.telsarel.csj_ad_kit;

import android.content.Context;

import com.bytedance.sdk.openadsdk.AdConfig;
import com.bytedance.sdk.openadsdk.AdSdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

/**
 * Starts the ad SDK once per process. Callers that ask while a start is under way wait for it and
 * all get its result; a start after success is answered at once as skipped.
 */
public final class CsjAdSdk {
    public static final CsjAdSdk INSTANCE = new CsjAdSdk();

    /**
     * Callbacks queued during a start; guarded by this instance's lock together with starting.
     */
    private final List<Function1<? super Map<String, Object>, Unit>> waiting = new ArrayList<>();
    private boolean starting;

    private CsjAdSdk() {
    }

    public final boolean isReady() {
        return AdSdk.isStarted();
    }

    public final void start(Context appContext, String appId, String appName, boolean useMediation,
                            boolean debug, boolean supportMultiProcess, boolean allowShowNotify,
                            PrivacyParams privacy, Function1<? super Map<String, Object>, Unit> callback) {
        synchronized (this) {
            // Checking starting first means a request that arrives mid-start joins the queue even
            // if the SDK already reports started, so it receives the real result rather than a
            // skip.
            if (!starting && isReady()) {
                callback.invoke(result(true, true, "already started"));
                return;
            }
            waiting.add(callback);
            if (starting) {
                return;
            }
            starting = true;
        }
        // Runs outside the lock, so other callers only hold it long enough to queue, not for the
        // SDK calls.
        AdSdk.init(appContext, new AdConfig(appId, appName, useMediation, debug, supportMultiProcess,
                allowShowNotify, new AdConfig.Privacy(privacy.canUseLocation, privacy.alist,
                privacy.canUsePhoneState, privacy.canUseWifiState, privacy.canUseWriteExternal,
                privacy.canUseAndroidId)));
        AdSdk.start(new AdSdk.StartCallback() {
            @Override
            public void onStartSuccess() {
                finish(result(true, false, "started"));
            }

            @Override
            public void onStartFailed(int code, String message) {
                finish(result(false, false, code + ": " + message));
            }
        });
    }

    private void finish(Map<String, Object> result) {
        List<Function1<? super Map<String, Object>, Unit>> callbacks;
        synchronized (this) {
            // Copies before invoking, so callbacks run without the lock held, and a callback that
            // calls start again begins a fresh round instead of changing this list mid-iteration.
            callbacks = new ArrayList<>(waiting);
            waiting.clear();
            starting = false;
        }
        for (Function1<? super Map<String, Object>, Unit> callback : callbacks) {
            callback.invoke(result);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> result(boolean success, boolean skipped, String message) {
        // Example: a second caller during a successful start gets success=true, skipped=false,
        // message "started"; a caller after it gets skipped=true with "already started".
        return MapsKt.mapOf(new Pair[]{
                new Pair<>("success", success),
                new Pair<>("skipped", skipped),
                new Pair<>("message", message)
        });
    }

    /** What the app lets the SDK read; see CsjAdKitPlugin for the defaults. */
    public static final class PrivacyParams {
        public final boolean canUseLocation;
        public final boolean alist;
        public final boolean canUsePhoneState;
        public final boolean canUseWifiState;
        public final boolean canUseWriteExternal;
        public final boolean canUseAndroidId;

        public PrivacyParams(boolean canUseLocation, boolean alist, boolean canUsePhoneState,
                             boolean canUseWifiState, boolean canUseWriteExternal,
                             boolean canUseAndroidId) {
            this.canUseLocation = canUseLocation;
            this.alist = alist;
            this.canUsePhoneState = canUsePhoneState;
            this.canUseWifiState = canUseWifiState;
            this.canUseWriteExternal = canUseWriteExternal;
            this.canUseAndroidId = canUseAndroidId;
        }
    }
}
