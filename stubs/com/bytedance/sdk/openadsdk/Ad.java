// Stand-in for the CSJ ad network SDK (an ad service no registry serves): one loaded ad with a
// placeholder view (one solid shape with the word "AD"). The ad counts as shown once its view is
// on a window. A tap on a feed, banner or draw ad is a click; a tap on a splash or interstitial
// closes it, and a shown splash also closes by itself when its countdown ends. Callbacks run on
// the main looper.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public final class Ad {
    /** How long a shown splash stays before it closes by itself. */
    public static final long SPLASH_COUNTDOWN_MS = 5000;

    public enum Kind { SPLASH, INTERSTITIAL, FEED, BANNER, DRAW }

    public interface InteractionListener {
        void onAdShown();

        void onAdClicked();

        void onAdClosed(boolean byUser);
    }

    private final Kind kind;
    private final PlaceholderView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable countdown = () -> close(false);
    private InteractionListener listener;
    private boolean shown;
    private boolean closed;
    private boolean destroyed;

    Ad(Context context, Kind kind, int widthPx, int heightPx) {
        this.kind = kind;
        this.view = new PlaceholderView(context, widthPx, heightPx);
        view.setOnClickListener(v -> {
            if (kind == Kind.SPLASH || kind == Kind.INTERSTITIAL) {
                close(true);
            } else if (listener != null && !destroyed) {
                listener.onAdClicked();
            }
        });
    }

    public View getView() {
        return view;
    }

    public void setInteractionListener(InteractionListener listener) {
        this.listener = listener;
    }

    /** Shows an interstitial full-screen over the activity; false when it cannot be shown. */
    public boolean show(Activity activity) {
        if (kind != Kind.INTERSTITIAL || destroyed || closed || view.getParent() != null
                || activity.isFinishing()) {
            return false;
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        handler.removeCallbacks(countdown);
    }

    private void onViewAttached() {
        if (shown || destroyed) {
            return;
        }
        shown = true;
        if (kind == Kind.SPLASH) {
            handler.postDelayed(countdown, SPLASH_COUNTDOWN_MS);
        }
        if (listener != null) {
            listener.onAdShown();
        }
    }

    private void close(boolean byUser) {
        if (!shown || closed || destroyed) {
            return;
        }
        closed = true;
        handler.removeCallbacks(countdown);
        if (kind == Kind.INTERSTITIAL && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (listener != null) {
            listener.onAdClosed(byUser);
        }
    }

    private final class PlaceholderView extends View {
        private final int widthPx;
        private final int heightPx;
        private final Paint shape = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

        PlaceholderView(Context context, int widthPx, int heightPx) {
            super(context);
            this.widthPx = widthPx;
            this.heightPx = heightPx;
            shape.setColor(Color.rgb(0x3d, 0x5a, 0xfe));
            text.setColor(Color.WHITE);
            text.setTextAlign(Paint.Align.CENTER);
            text.setFakeBoldText(true);
            setContentDescription("AD");
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(
                    widthPx > 0 ? resolveSize(widthPx, widthMeasureSpec) : getDefaultSize(0, widthMeasureSpec),
                    heightPx > 0 ? resolveSize(heightPx, heightMeasureSpec) : getDefaultSize(0, heightMeasureSpec));
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            onViewAttached();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), shape);
            text.setTextSize(Math.max(1, Math.min(getWidth(), getHeight()) / 4f));
            canvas.drawText("AD", getWidth() / 2f, (getHeight() - text.ascent() - text.descent()) / 2f, text);
        }
    }
}
