// Stand-in for the CSJ ad network SDK (an ad service no registry serves): loads ads for a code id.
// A load before start, for a blank code id, for no ads or from a finishing activity fails with a
// code and message; otherwise it yields the ads asked for after the fill time. A splash whose
// timeout is shorter than the fill time fails. Results come on the main looper.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public final class AdLoader {
    public static final int ERROR_NOT_STARTED = 40000;
    public static final int ERROR_BLANK_CODE_ID = 40001;
    public static final int ERROR_ACTIVITY_FINISHING = 40002;
    public static final int ERROR_NO_AD = 40003;
    public static final int ERROR_TIMEOUT = 40004;
    /** How long the network takes to fill a request. */
    public static final long FILL_TIME_MS = 300;

    public interface LoadListener {
        void onAdsLoaded(List<Ad> ads);

        void onError(int code, String message);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AdLoader(Context context) {
        this.context = context;
    }

    public void loadSplash(String codeId, int widthPx, int heightPx, int timeoutMs, LoadListener listener) {
        if (refused(codeId, 1, listener)) {
            return;
        }
        if (timeoutMs < FILL_TIME_MS) {
            handler.postDelayed(() -> listener.onError(ERROR_TIMEOUT, "splash load timeout"),
                    Math.max(timeoutMs, 0));
            return;
        }
        deliver(Ad.Kind.SPLASH, widthPx, heightPx, 1, listener);
    }

    public void loadInterstitial(String codeId, LoadListener listener) {
        fill(Ad.Kind.INTERSTITIAL, codeId, 0, 0, 1, listener);
    }

    public void loadFeed(String codeId, int widthPx, int heightPx, int count, boolean banner,
            LoadListener listener) {
        fill(banner ? Ad.Kind.BANNER : Ad.Kind.FEED, codeId, widthPx, heightPx, count, listener);
    }

    public void loadDraw(String codeId, int widthPx, int heightPx, int count, LoadListener listener) {
        fill(Ad.Kind.DRAW, codeId, widthPx, heightPx, count, listener);
    }

    private void fill(Ad.Kind kind, String codeId, int widthPx, int heightPx, int count,
            LoadListener listener) {
        if (!refused(codeId, count, listener)) {
            deliver(kind, widthPx, heightPx, count, listener);
        }
    }

    private void deliver(Ad.Kind kind, int widthPx, int heightPx, int count, LoadListener listener) {
        handler.postDelayed(() -> {
            List<Ad> ads = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                ads.add(new Ad(context, kind, widthPx, heightPx));
            }
            listener.onAdsLoaded(ads);
        }, FILL_TIME_MS);
    }

    /** Posts the error of a request the network refuses; false for a request it fills. */
    private boolean refused(String codeId, int count, LoadListener listener) {
        int code;
        String message;
        if (!AdSdk.isStarted()) {
            code = ERROR_NOT_STARTED;
            message = "sdk not started";
        } else if (codeId == null || codeId.trim().isEmpty()) {
            code = ERROR_BLANK_CODE_ID;
            message = "code id is blank";
        } else if (context instanceof Activity && ((Activity) context).isFinishing()) {
            code = ERROR_ACTIVITY_FINISHING;
            message = "activity is finishing";
        } else if (count < 1) {
            code = ERROR_NO_AD;
            message = "no ad";
        } else {
            return false;
        }
        handler.post(() -> listener.onError(code, message));
        return true;
    }
}
