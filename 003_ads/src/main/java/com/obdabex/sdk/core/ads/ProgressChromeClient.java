/*
 * Keeps the landing page's progress bar in step with WebView loading: it shows the bar while
 * progress is below 100 and hides it once the page reaches 100.
 */
package com.obdabex.sdk.core.ads;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

class ProgressChromeClient extends WebChromeClient {
    ProgressChromeClient(LandingPageView landingPage, ProgressBar progressBar) {
        super();
        this.landingPage = landingPage;
        this.progressBar = progressBar;
    }

    final LandingPageView landingPage;
    final ProgressBar progressBar;

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // WebView reports progress from 0 to 100, which matches the bar's max of 100 set in
        // LandingPageView.
        progressBar.setProgress(progress);
        if (progress >= 100) {
            // INVISIBLE keeps the bar's 10 dp slot in the layout, so the page does not shift when
            // the bar hides.
            progressBar.setVisibility(View.INVISIBLE);
        }
        else
        {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
