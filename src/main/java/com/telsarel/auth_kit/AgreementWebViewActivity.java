/*
 * Shows an agreement page in a layout built entirely in code: a white 48dp header with a close
 * button and a centered title, a thin progress bar, and a WebView filling the rest of the screen.
 * The title and URL arrive as the intent extras "title" and "url". A missing title falls back to a
 * built-in default, and a missing or empty URL leaves the WebView blank. ProgressWebChromeClient
 * feeds page-load progress into the bar and hides it once loading completes, and the close button
 * finishes the activity. Companion holds no state.
 */
package com.telsarel.auth_kit;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AgreementWebViewActivity extends Activity {
    public static final Companion Companion;

    public static final String EXTRA_TITLE = "title";

    public static final String EXTRA_URL = "url";

    static {
        Companion = new Companion(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        String safeTitle = title != null ? title : "协议详情";
        String url = getIntent().getStringExtra("url");
        String safeUrl = url != null ? url : "";
        // Density converts dp to pixels; at density 3.0 the 48dp header becomes 144px, the 1dp
        // divider 3px and the 3dp progress bar 9px.
        float density = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        // Orientation 1 is vertical, so header, progress bar and WebView stack top to bottom; -1
        // is opaque white.
        root.setOrientation(1);
        root.setBackgroundColor(-1);
        int headerPx = (int) (48.0f * density);
        FrameLayout header = new FrameLayout(this);
        header.setBackgroundColor(-1);
        View divider = new View(this);
        divider.setBackgroundColor(Color.parseColor("#EEEEEE"));
        FrameLayout.LayoutParams dividerLp = new FrameLayout.LayoutParams(-1, (int) (1.0f * density));
        // Gravity 80 is bottom, pinning the full-width divider line to the lower edge of the
        // header.
        dividerLp.gravity = 80;
        header.addView(divider, dividerLp);
        
        // Add close button
        ImageView closeBtn = new ImageView(this);
        closeBtn.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        int padding = (int) (12.0f * density);
        closeBtn.setPadding(padding, padding, padding, padding);
        closeBtn.setContentDescription("关闭");
        closeBtn.setClickable(true);
        closeBtn.setFocusable(true);
        closeBtn.setOnClickListener(v -> onCloseClick());
        // A square of the header's height, so the tap target spans the full header and the 12dp
        // padding insets the icon within it.
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(headerPx, headerPx);
        closeLp.gravity = android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL;
        header.addView(closeBtn, closeLp);

        TextView tv = new TextView(this);
        tv.setText(safeTitle);
        // Unit 2 is sp, so the title scales with the user's font-size setting; -16777216 is opaque
        // black and 17 is center gravity.
        tv.setTextSize(2, 18.0f);
        tv.setTextColor(-16777216);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setGravity(17);
        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(-2, -2);
        // The title is centered across the whole header width independently of the close button,
        // so a very long title can overlap the button.
        titleLp.gravity = 17;
        header.addView(tv, titleLp);
        root.addView(header, new LinearLayout.LayoutParams(-1, headerPx));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        // SRC_IN tints the bar's drawable to a single color while keeping its shape.
        progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#F75D5C"), PorterDuff.Mode.SRC_IN);
        root.addView(progressBar, new LinearLayout.LayoutParams(-1, (int) (3.0f * density)));
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Setting a plain WebViewClient makes links open inside this WebView rather than being
        // handed to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new ProgressWebChromeClient(progressBar));
        // A height of 0 with weight 1 gives the WebView all the vertical space left below the
        // header and the progress bar.
        root.addView(webView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        setContentView(root);
        // An empty URL (including a missing extra) loads nothing.
        if (safeUrl.length() > 0) {
            webView.loadUrl(safeUrl);
        }
    }

    private void onCloseClick() {
        this.finish();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
