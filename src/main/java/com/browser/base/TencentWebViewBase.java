package com.browser.base;

import android.content.Context;

import com.tencent.smtt.sdk.WebView;
import com.webview.LTWebView;

/**
 * The X5 engine's WebView as an LTWebView: the parts both engines' adapters share.
 */
public abstract class TencentWebViewBase extends WebView implements LTWebView {

    public TencentWebViewBase(Context context) {
        super(context);
    }

    @Override
    public void initSettings() {
        getSettings().setJavaScriptEnabled(true);
    }
}
