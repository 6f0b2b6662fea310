/*
 * Requests express feed or banner ads sized in dp and turns each delivered ad into a string handle
 * that other code looks up in CsjAdRegistry. The loader is bound to one activity and one request
 * id; the nested FeedListener converts each ad's show, click and close callbacks into event maps
 * sent through onEvent. Its static emit is also used by the draw, interstitial and splash loaders,
 * so every loader's events share one map shape. A load failure emits an error event with an empty
 * handle and answers the callback with an empty list.
 */
package com.telsarel.csj_ad_kit;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.Ad;
import com.bytedance.sdk.openadsdk.AdLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

/**
 * Loads express feed (or banner) ads and registers each under an "express" id for the platform
 * view. Events {type, handleId, requestId}: show, click, close, and error for a failed load.
 */
public final class CsjExpressFeedLoader {
    private final Activity activity;
    private final String requestId;
    private final Function1<? super Map<String, Object>, Unit> onEvent;

    public CsjExpressFeedLoader(Activity activity, String requestId,
                                Function1<? super Map<String, Object>, Unit> onEvent) {
        this.activity = activity;
        this.requestId = requestId;
        this.onEvent = onEvent;
    }

    /** Answers the registered handle ids, or an empty list when the load fails. */
    public final void load(String codeId, float widthDp, float heightDp, int count, boolean asBanner,
                           Function1<? super List<String>, Unit> cb) {
        // Converts dp to pixels with the activity's density, e.g. 360 x 250 dp at density 2.75
        // becomes 990 x 688 px, since 687.5 rounds up.
        float density = activity.getResources().getDisplayMetrics().density;
        new AdLoader(activity).loadFeed(codeId, Math.round(widthDp * density),
                Math.round(heightDp * density), count, asBanner, new AdLoader.LoadListener() {
                    @Override
                    public void onAdsLoaded(List<Ad> ads) {
                        List<String> handles = new ArrayList<>();
                        // Each ad gets its own handle and listener, so events from one ad carry
                        // its own handleId alongside the shared requestId.
                        for (Ad ad : ads) {
                            String handleId = CsjAdRegistry.INSTANCE.nextId("express");
                            ad.setInteractionListener(new FeedListener(onEvent, handleId, requestId));
                            // Registered before the callback runs, so a caller can build a
                            // platform view from any returned id at once.
                            CsjAdRegistry.INSTANCE.put(handleId, new RegisteredAd.Express(ad, ad.getView()));
                            handles.add(handleId);
                        }
                        cb.invoke(handles);
                    }

                    @Override
                    public void onError(int code, String message) {
                        // The handle is empty because no ad exists for a failed load; e.g. code 3
                        // with message "timeout" gives the message "3: timeout".
                        FeedListener.emit(onEvent, "error", "", requestId, code + ": " + message);
                        cb.invoke(new ArrayList<>());
                    }
                });
    }

    /** Turns one feed ad's callbacks into events; CsjDrawFeedLoader uses it too. */
    static final class FeedListener implements Ad.InteractionListener {
        private final Function1<? super Map<String, Object>, Unit> onEvent;
        private final String handleId;
        private final String requestId;

        FeedListener(Function1<? super Map<String, Object>, Unit> onEvent, String handleId, String requestId) {
            this.onEvent = onEvent;
            this.handleId = handleId;
            this.requestId = requestId;
        }

        @Override
        public void onAdShown() {
            emit(onEvent, "show", handleId, requestId, null);
        }

        @Override
        public void onAdClicked() {
            emit(onEvent, "click", handleId, requestId, null);
        }

        /**
         * byUser is not used, so a close by the user and any other close produce the same event.
         */
        @Override
        public void onAdClosed(boolean byUser) {
            emit(onEvent, "close", handleId, requestId, null);
        }

        static void emit(Function1<? super Map<String, Object>, Unit> onEvent, String type,
                         String handleId, String requestId, String message) {
            // The message key is present only when a message is given, so show, click and close
            // events carry three keys and error events four.
            Map<String, Object> event = message == null
                    ? MapsKt.mapOf(new Pair[]{
                            new Pair<>("type", type),
                            new Pair<>("handleId", handleId),
                            new Pair<>("requestId", requestId)})
                    : MapsKt.mapOf(new Pair[]{
                            new Pair<>("type", type),
                            new Pair<>("handleId", handleId),
                            new Pair<>("requestId", requestId),
                            new Pair<>("message", message)});
            onEvent.invoke(event);
        }
    }
}
