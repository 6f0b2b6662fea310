// Stand-in for the CSJ ad network SDK (an ad service no registry serves): init and start. A start
// ends on the main looper; it needs an init with a non-blank app id.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AdSdk {
    public static final int ERROR_NOT_INITIALIZED = 4000;
    public static final int ERROR_BLANK_APP_ID = 4001;

    public interface StartCallback {
        void onStartSuccess();

        void onStartFailed(int code, String message);
    }

    private static volatile AdConfig config;
    private static volatile boolean started;

    private AdSdk() {
    }

    public static void init(Context context, AdConfig adConfig) {
        config = adConfig;
    }

    public static void start(StartCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdConfig current = config;
            if (current == null) {
                callback.onStartFailed(ERROR_NOT_INITIALIZED, "sdk not initialized");
            } else if (current.appId.trim().isEmpty()) {
                callback.onStartFailed(ERROR_BLANK_APP_ID, "app id is blank");
            } else {
                started = true;
                callback.onStartSuccess();
            }
        });
    }

    public static boolean isStarted() {
        return started;
    }
}
