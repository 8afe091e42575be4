package com.browser.base;

import android.content.Context;
import android.webkit.WebView;

import com.webview.LTWebView;

/**
 * The platform WebView as an LTWebView: the parts both engines' adapters share.
 */
public abstract class SystemWebViewBase extends WebView implements LTWebView {

    public SystemWebViewBase(Context context) {
        super(context);
    }

    @Override
    public void initSettings() {
        getSettings().setJavaScriptEnabled(true);
    }
}
