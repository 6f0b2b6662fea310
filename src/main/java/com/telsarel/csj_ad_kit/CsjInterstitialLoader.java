/*
 * Drives a single interstitial through load, show and close for one activity, answering its caller
 * once and reporting lifecycle events through onEvent under a fixed handle and request id. Three
 * flags hold the state: loadAndShow sets busy, the SDK's onAdShown sets shown and answers success,
 * and close, failure or cancellation clear busy and release the ad. answer hands out the stored
 * callback at most once, so whichever of show, failure or cancel comes first decides the reply.
 * Once cancelled is set, ads that arrive later are destroyed and later errors are ignored.
 */
package com.telsarel.csj_ad_kit;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.Ad;
import com.bytedance.sdk.openadsdk.AdLoader;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

/**
 * Loads one interstitial and shows it as soon as it arrives. The reply comes when the ad shows (or
 * the load fails or is cancelled); the loader is busy from the load until close, error or cancel.
 * Events {type, handleId, requestId}: show, click, close and error.
 */
public final class CsjInterstitialLoader {
    private final Activity activity;
    private final String requestId;
    private final String handleId;
    private final Function1<? super Map<String, Object>, Unit> onEvent;
    private Function1<? super Map<String, Object>, Unit> callback;
    private Ad ad;
    private boolean busy;
    private boolean shown;
    private boolean cancelled;

    public CsjInterstitialLoader(Activity activity, String requestId, String handleId,
                                 Function1<? super Map<String, Object>, Unit> onEvent) {
        this.activity = activity;
        this.requestId = requestId;
        this.handleId = handleId;
        this.onEvent = onEvent;
    }

    public final boolean isBusy() {
        return busy;
    }

    /** Starts loading; false (with cb already answered) when the SDK is not started yet. */
    public final boolean loadAndShow(String codeId, Function1<? super Map<String, Object>, Unit> cb) {
        if (!CsjAdSdk.INSTANCE.isReady()) {
            // skipped=true marks a load that never started, unlike a real failure, which answers
            // skipped=false.
            cb.invoke(result(false, true, "sdk not ready"));
            return false;
        }
        callback = cb;
        busy = true;
        new AdLoader(activity).loadInterstitial(codeId, new AdLoader.LoadListener() {
            @Override
            public void onAdsLoaded(List<Ad> ads) {
                // A cancel has already answered the caller and cleared busy, so every ad that
                // still arrives is destroyed instead of shown.
                if (cancelled) {
                    for (Ad loaded : ads) {
                        loaded.destroy();
                    }
                    return;
                }
                // Only the first delivered ad is used.
                ad = ads.get(0);
                ad.setInteractionListener(new InterstitialListener());
                // A false return means the ad did not show, which ends the load the same way as a
                // load error.
                if (!ad.show(activity)) {
                    fail("show failed");
                }
            }

            @Override
            public void onError(int code, String message) {
                if (!cancelled) {
                    fail(code + ": " + message);
                }
            }
        });
        return true;
    }

    /** Ends a load that has not shown yet with an "error" event; a shown ad is left alone. */
    public final void cancelIfNotShown() {
        // Once shown, the caller already has its reply and the ad closes on its own, so only a
        // load still pending is cancelled.
        if (busy && !shown) {
            cancelled = true;
            busy = false;
            answer(result(false, true, "cancelled"));
            release();
            emit("error", "cancelled");
        }
    }

    public final void cancel() {
        // Unlike cancelIfNotShown, this acts in any state and emits no event, also tearing down an
        // ad already on screen.
        cancelled = true;
        busy = false;
        answer(result(false, true, "cancelled"));
        release();
    }

    private void fail(String message) {
        busy = false;
        answer(result(false, false, message));
        release();
        emit("error", message);
    }

    private void release() {
        if (ad != null) {
            View view = ad.getView();
            // The view is taken out of whatever parent holds it before the ad is destroyed.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            ad.destroy();
            ad = null;
        }
    }

    private void answer(Map<String, Object> map) {
        // Clearing the callback before invoking makes replies one-shot: a later show, failure or
        // cancel finds it null and answers nothing.
        Function1<? super Map<String, Object>, Unit> cb = callback;
        if (cb != null) {
            callback = null;
            cb.invoke(map);
        }
    }

    private Map<String, Object> result(boolean shown, boolean skipped, String message) {
        return MapsKt.mapOf(new Pair[]{
                new Pair<>("shown", shown),
                new Pair<>("skipped", skipped),
                new Pair<>("message", message),
                new Pair<>("handleId", handleId),
                new Pair<>("requestId", requestId)
        });
    }

    private void emit(String type, String message) {
        CsjExpressFeedLoader.FeedListener.emit(onEvent, type, handleId, requestId, message);
    }

    private final class InterstitialListener implements Ad.InteractionListener {
        @Override
        public void onAdShown() {
            // With shown set, a later cancelIfNotShown leaves this ad alone.
            shown = true;
            emit("show", null);
            answer(result(true, false, "shown"));
        }

        @Override
        public void onAdClicked() {
            emit("click", null);
        }

        @Override
        public void onAdClosed(boolean byUser) {
            // Close clears busy without answering, because the caller was answered when the ad
            // showed.
            busy = false;
            release();
            emit("close", null);
        }
    }
}
