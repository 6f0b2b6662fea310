package com.telsarel.csj_ad_kit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.flutter.plugin.platform.PlatformView;

/**
 * Shows the view of the ad registered under handleId, or stays an empty container for an unknown
 * handle. Disposing only takes the ad's view out; the ad stays registered until destroyed.
 */
public final class CsjNativeAdPlatformView implements PlatformView {
    private final FrameLayout container;
    private final View adView;

    public CsjNativeAdPlatformView(Context hostContext, String handleId) {
        container = new FrameLayout(hostContext);
        RegisteredAd ad = CsjAdRegistry.INSTANCE.get(handleId);
        adView = ad != null ? ad.getView() : null;
        if (adView != null) {
            // A view sits in one parent at a time, so an earlier platform view gives it up.
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            container.addView(adView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void dispose() {
        if (adView != null && adView.getParent() == container) {
            container.removeView(adView);
        }
    }
}
