/*
 * Mirrors WebView load progress (0 to 100) into a ProgressBar, showing it while loading and
 * removing it once progress reaches 100.
 */
package com.telsarel.auth_kit;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public final class ProgressWebChromeClient extends WebChromeClient {
    final ProgressBar progressBar;

    public ProgressWebChromeClient(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        this.progressBar.setProgress(newProgress);
        // 0 is VISIBLE and 8 is GONE; for example, progress 45 keeps the bar shown, while 100
        // collapses it so it takes no space.
        this.progressBar.setVisibility(newProgress < 100 ? 0 : 8);
    }
}
