/*
 * Splits a splash ad into two requests: load fetches one ad sized to the activity's full screen
 * and answers loadCallback, and show attaches the ad's view to a host window's decor view and
 * answers showCallback once the SDK reports it shown. hasPreparedAd lets show go ahead only for an
 * ad that is loaded, not yet shown and not cancelled. Each callback is cleared when answered, so
 * cancel replies only to requests still pending. On close the SplashListener removes the view and
 * destroys the ad; cancel does the same after setting cancelled, which also discards any load
 * still in flight.
 */
package com.telsarel.csj_ad_kit;

import android.app.Activity;
import android.util.DisplayMetrics;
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
 * Loads one splash ad and holds it until show() puts its view full-screen over the activity. Events
 * {type, handleId, requestId}: show, click, skip, close and error; on close the view is removed
 * and the ad destroyed.
 */
public final class CsjSplashLoader {
    private final Activity activity;
    private final String requestId;
    private final String handleId;
    private final Function1<? super Map<String, Object>, Unit> onEvent;
    /**
     * Kept apart from showCallback because load and show are answered at different moments, by
     * different calls.
     */
    private Function1<? super Map<String, Object>, Unit> loadCallback;
    private Function1<? super Map<String, Object>, Unit> showCallback;
    private Ad ad;
    private boolean shown;
    private boolean cancelled;

    public CsjSplashLoader(Activity activity, String requestId, String handleId,
                           Function1<? super Map<String, Object>, Unit> onEvent) {
        this.activity = activity;
        this.requestId = requestId;
        this.handleId = handleId;
        this.onEvent = onEvent;
    }

    public final String getRequestId() {
        return requestId;
    }

    public final boolean hasPreparedAd() {
        return ad != null && !shown && !cancelled;
    }

    public final void load(String codeId, int timeoutMs, Function1<? super Map<String, Object>, Unit> cb) {
        loadCallback = cb;
        // Uses the activity's display size in pixels, e.g. a 1080 x 2400 screen requests a 1080 x
        // 2400 splash.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        new AdLoader(activity).loadSplash(codeId, metrics.widthPixels, metrics.heightPixels, timeoutMs,
                new AdLoader.LoadListener() {
                    @Override
                    public void onAdsLoaded(List<Ad> ads) {
                        // After cancel the caller has been answered, so ads that arrive late are
                        // destroyed rather than kept.
                        if (cancelled) {
                            for (Ad loaded : ads) {
                                loaded.destroy();
                            }
                            return;
                        }
                        // The ad is held, not shown; hasPreparedAd stays true until show or
                        // cancel.
                        ad = ads.get(0);
                        ad.setInteractionListener(new SplashListener());
                        answerLoad(true, false, "loaded");
                    }

                    @Override
                    public void onError(int code, String message) {
                        // A cancelled load was already answered as skipped, so a later error
                        // neither answers nor emits.
                        if (cancelled) {
                            return;
                        }
                        answerLoad(false, false, code + ": " + message);
                        emit("error", code + ": " + message);
                    }
                });
    }

    public final void show(Activity host, Function1<? super Map<String, Object>, Unit> cb) {
        // The host may differ from the loading activity; a missing or finishing host answers
        // skipped without touching the ad, which stays prepared for another try.
        if (host == null || host.isFinishing()) {
            cb.invoke(showResult(false, true, "activity unavailable"));
            return;
        }
        if (!hasPreparedAd()) {
            cb.invoke(showResult(false, true, "not loaded"));
            return;
        }
        // Marking shown before attaching means a second show is refused as "not loaded" even
        // before the SDK confirms the first.
        shown = true;
        showCallback = cb;
        View view = ad.getView();
        // The reply and the "show" event come from the SDK once the view is on the window.
        ((ViewGroup) host.getWindow().getDecorView()).addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Ends the splash: a pending load or show is answered as skipped, the ad is taken away. */
    public final void cancel() {
        cancelled = true;
        // answerLoad does nothing once the load has replied, so only a pending load gets the
        // cancelled reply.
        answerLoad(false, true, "cancelled");
        // A show answered through onAdShown has already cleared showCallback, so only a show still
        // waiting for the SDK is answered here.
        if (showCallback != null) {
            Function1<? super Map<String, Object>, Unit> cb = showCallback;
            showCallback = null;
            cb.invoke(showResult(false, true, "cancelled"));
        }
        release();
    }

    private void release() {
        // With no ad held, calling this again after a close or cancel does nothing.
        if (ad == null) {
            return;
        }
        View view = ad.getView();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        ad.destroy();
        ad = null;
    }

    private void answerLoad(boolean success, boolean skipped, String message) {
        Function1<? super Map<String, Object>, Unit> cb = loadCallback;
        if (cb == null) {
            return;
        }
        loadCallback = null;
        Map<String, Object> result = MapsKt.mapOf(new Pair[]{
                new Pair<>("success", success),
                new Pair<>("skipped", skipped),
                new Pair<>("message", message),
                new Pair<>("handleId", handleId),
                new Pair<>("requestId", requestId)
        });
        cb.invoke(result);
    }

    /**
     * Show replies carry no handle or request id, unlike load replies.
     */
    private static Map<String, Object> showResult(boolean shown, boolean skipped, String message) {
        return MapsKt.mapOf(new Pair[]{
                new Pair<>("shown", shown),
                new Pair<>("skipped", skipped),
                new Pair<>("message", message)
        });
    }

    private void emit(String type, String message) {
        CsjExpressFeedLoader.FeedListener.emit(onEvent, type, handleId, requestId, message);
    }

    private final class SplashListener implements Ad.InteractionListener {
        @Override
        public void onAdShown() {
            emit("show", null);
            if (showCallback != null) {
                Function1<? super Map<String, Object>, Unit> cb = showCallback;
                showCallback = null;
                cb.invoke(showResult(true, false, "shown"));
            }
        }

        @Override
        public void onAdClicked() {
            emit("click", null);
        }

        @Override
        public void onAdClosed(boolean byUser) {
            // Only a close by the user adds a skip event before close; any other close emits close
            // alone.
            if (byUser) {
                emit("skip", null);
            }
            // Release runs before the close event, so by the time listeners hear of the close the
            // view is already removed.
            release();
            emit("close", null);
        }
    }
}
