package com.telsarel.csj_ad_kit;

import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.Ad;

/**
 * A loaded ad kept in CsjAdRegistry for the platform views, either an express feed or banner ad or a
 * draw ad. Destroying one detaches its view and destroys the ad; a second destroy does nothing.
 */
public abstract class RegisteredAd {
    private final Ad ad;
    private final View view;
    private boolean destroyed;

    private RegisteredAd(Ad ad, View view) {
        this.ad = ad;
        this.view = view;
    }

    public final View getView() {
        return view;
    }

    final void release() {
        synchronized (this) {
            if (destroyed) {
                return;
            }
            destroyed = true;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        ad.destroy();
    }

    public static final class Express extends RegisteredAd {
        public Express(Ad ad, View view) {
            super(ad, view);
        }

        public final void destroy() {
            release();
        }
    }

    public static final class Draw extends RegisteredAd {
        public Draw(Ad ad, View view) {
            super(ad, view);
        }

        public final void destroy() {
            release();
        }
    }
}
