/*
 * WebView subclass that applies the same scripting, storage and layout settings in every
 * constructor and intercepts every link the page tries to follow. handleUrl normalises each link:
 * http, https and javascript URLs go to the registered UrlListener, and anything else is opened
 * outside the view through AppUtils.openExternal. The view never follows a clicked link itself, so
 * navigation happens only if the listener acts on it. setContent loads either a URL or an HTML
 * string.
 */
package com.lt.app.views;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lt.app.AppUtils;

public class LTTabView extends WebView {
    public LTTabView(Context context) {
        super(context);
        initSettings();
    }

    public LTTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSettings();
    }

    public LTTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    private void initSettings() {
        WebSettings s = getSettings();
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setJavaScriptEnabled(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDefaultTextEncodingName("UTF-8");
        s.setAppCacheEnabled(true);
        s.setAllowFileAccess(true);
        s.setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // request.getUrl is read only from Lollipop up; either way true is returned and
                // the view does not navigate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    handleUrl(request.getUrl().toString());
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                handleUrl(url);
                return true;
            }
        });

    }

    private void handleUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            // Short prefix rewrite, e.g. "js:go()" becomes "javascript:go()".
            if (url.startsWith("js:")) {
                url = "javascript:" + url.substring(3);
            }
            // With no listener set, http, https and javascript links are dropped.
            if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url) || URLUtil.isJavaScriptUrl(url)) {
                if (urlListener != null) {
                    urlListener.onUrl(url);
                }
            } else {
                Context context = getContext();
                AppUtils.openExternal(context, url, true);
            }
        }
    }

    public void setContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            // Anything other than an http or https URL is treated as HTML markup; empty or null
            // content is ignored.
            if (URLUtil.isHttpUrl(content) || URLUtil.isHttpsUrl(content)) {
                loadUrl(content);
            } else {
                loadData(content, "text/html", "UTF-8");
            }
        }
    }

    private UrlListener urlListener = null;

    public void setLTTabViewListener(UrlListener listener) {
        this.urlListener = listener;
    }

    public interface UrlListener {
        void onUrl(String url);
    }
}
