/*
 * Page-load events the engine forwards to the app with its LTWebView: start, finish, network and
 * HTTP errors, and shouldOverrideUrl, whose answer decides whether the app takes over a URL.
 */
package com.webview;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

public interface WebViewClientListener {
    void onLoadError(LTWebView view, int errorCode, String description, String failingUrl);

    void onLoadHttpError(LTWebView view, WebResourceRequest request, WebResourceResponse errorResponse);

    void onLoadFinished(LTWebView view, String url);

    void onLoadStarted(LTWebView view, String url, Bitmap favicon);

    boolean shouldOverrideUrl(LTWebView view, String url);
}
