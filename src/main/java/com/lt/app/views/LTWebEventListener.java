/*
 * Base class with no-op defaults for every web event, so subclasses override only what they need.
 * shouldOverrideUrl returns false by default, which leaves the URL to load normally.
 */
package com.lt.app.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.webview.LTWebView;

public abstract class LTWebEventListener {

    public void onPageReady() {

    }

    public void onProgress(int progress) {

    }

    /**
     * types is null when called from onShowFileChooser, and intent is null when called from the
     * legacy openFileChooser path.
     */
    public void onFileChooser(ValueCallback<Uri[]> filePathCallback, Intent intent,
                              String[] types) {

    }

    public void onProgressChanged(LTWebView view, int newProgress) {
    }


    public void onTitleReceived(LTWebView view, String title) {

    }

    public void onPageStarted(LTWebView view, String url, Bitmap favicon) {

    }

    public boolean shouldOverrideUrl(LTWebView view, String url) {
        return false;
    }

    public void onPageFinished(LTWebView view, String url) {

    }
}
