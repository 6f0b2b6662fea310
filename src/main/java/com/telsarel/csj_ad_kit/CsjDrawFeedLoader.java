package com.telsarel.csj_ad_kit;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.Ad;
import com.bytedance.sdk.openadsdk.AdLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Loads draw (full-height video feed) ads for whichever activity each call hands in, and registers
 * each under a "draw" id for the platform view. Events as for the express feed.
 */
public final class CsjDrawFeedLoader {
    private final Function1<? super Map<String, Object>, Unit> onEvent;

    public CsjDrawFeedLoader(Function1<? super Map<String, Object>, Unit> onEvent) {
        this.onEvent = onEvent;
    }

    /** Answers the registered handle ids, or an empty list when the load fails. */
    public final void load(Activity activity, String codeId, int widthPx, int heightPx, int count,
                           String requestId, Function1<? super List<String>, Unit> cb) {
        new AdLoader(activity).loadDraw(codeId, widthPx, heightPx, count, new AdLoader.LoadListener() {
            @Override
            public void onAdsLoaded(List<Ad> ads) {
                List<String> handles = new ArrayList<>();
                for (Ad ad : ads) {
                    String handleId = CsjAdRegistry.INSTANCE.nextId("draw");
                    ad.setInteractionListener(
                            new CsjExpressFeedLoader.FeedListener(onEvent, handleId, requestId));
                    CsjAdRegistry.INSTANCE.put(handleId, new RegisteredAd.Draw(ad, ad.getView()));
                    handles.add(handleId);
                }
                cb.invoke(handles);
            }

            @Override
            public void onError(int code, String message) {
                CsjExpressFeedLoader.FeedListener.emit(onEvent, "error", "", requestId,
                        code + ": " + message);
                cb.invoke(new ArrayList<>());
            }
        });
    }
}
