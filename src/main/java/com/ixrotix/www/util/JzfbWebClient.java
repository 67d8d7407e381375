/*
 * Keeps link navigation inside the WebView and shows the given progress bar from each page start
 * until that page finishes.
 */
package com.ixrotix.www.util;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * 在WebView内打开链接, 加载时显示进度条
 */
public class JzfbWebClient extends WebViewClient {

    private final ProgressBar progressBar;

    public JzfbWebClient(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading the url here and returning true keeps the link in this WebView instead of
        // handing it to another app.
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Hidden only on finish, so a page that never finishes leaves the bar visible.
        progressBar.setVisibility(View.GONE);
    }
}
