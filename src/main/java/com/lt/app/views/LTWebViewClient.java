/*
 * Handles navigation and load events for the app's web view. shouldOverrideUrl tries, in order,
 * the superclass, external non-http schemes, H5 pay URL detection through PayTask and finally the
 * listener; the first that returns true stops the load. A load error for the page being shown is
 * replaced by a bundled error page, and asset pages clear history when they finish. Page start and
 * finish are forwarded to the listener when one is set.
 */
package com.lt.app.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.c.a.g;
import com.lt.app.App;
import com.lt.app.AppUtils;
import com.lt.app.RegexUtils;
import com.lt.app.model.AppConfig;
import com.webview.LTWebView;
import com.webview.WebViewClientListener;

public class LTWebViewClient extends g implements WebViewClientListener {
    private final LTWebEventListener listener;

    public LTWebViewClient(com.c.a.a_2 b, LTWebEventListener l) {
        super(b);
        this.listener = l;
    }

    private final boolean openPaymentApp(final LTWebView webView, String url) {
        // Requires the view's context to be an Activity; any other context throws
        // ClassCastException.
        final Activity activity = (Activity) webView.getContext();
        // 构造PayTask 对象
        final PayTask task = new PayTask(activity);
        // An empty result means the URL is not a pay URL, so it loads normally.
        final String payParams = task.fetchOrderInfoFromH5PayUrl(url);
        if (TextUtils.isEmpty(payParams)) {
            return false;
        }
        System.out.println("paytask:::::" + url);
        // h5Pay runs on a new thread; only a non-empty return URL is loaded, and that load is
        // posted to the UI thread because WebView calls belong there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                System.out.println("aliPayTask:::" + payParams);
                final H5PayResultModel result = task.h5Pay(payParams, true);
                if (!TextUtils.isEmpty(result.getReturnUrl())) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(result.getReturnUrl());
                        }
                    });
                }
            }
        }).start();
        return true;
    }

    private final boolean openExternalApp(LTWebView webView, String url) {
        // Claims every non-empty URL that is not http or https, so openPaymentApp in
        // shouldOverrideUrl only ever sees http, https or empty URLs.
        if (!TextUtils.isEmpty(url) && !URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
            AppConfig config = App.getConfig();
            if (config != null && !TextUtils.isEmpty(config.igs)) {
                try {
                    Uri u = Uri.parse(url);
                    String scheme = u.getScheme();
                    // A scheme matching the config.igs pattern is swallowed: true with nothing
                    // opened. A parse or match exception falls through to opening the URL.
                    if (RegexUtils.matches(config.igs, scheme)) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            final Activity activity = (Activity) webView.getContext();
            if (url.startsWith("intent:")) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // Adding the browsable category and clearing component and selector means the
                    // intent resolves only through browsable filters, not through a component
                    // named in the URL.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                AppUtils.openExternal(activity, url, true);
            }
            // Returns true even when starting the intent failed, so the view never loads a
            // non-http URL itself.
            return true;
        }
        return false;
    }

    @Override
    public void onLoadError(LTWebView view, int errorCode, String description, String failingUrl) {
        // Only an error for the URL the view currently shows is handled, and others are ignored;
        // the failing URL is appended after '#' so the error page can read it.
        if (failingUrl.equals(view.getUrl())) {
            if (listener != null) {
                listener.onPageReady();
            }
            view.loadUrl("file:///android_asset/err.html#" + failingUrl);
        }
    }

    @Override
    public void onLoadHttpError(LTWebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    }


    @Override
    public void onLoadFinished(LTWebView view, String url) {
        Log.d("LTA onPageFinished", url);
        // Clears back history when an asset page, such as the error page, finishes.
        if (URLUtil.isAssetUrl(url)) {
            view.clearHistory();
        }
        if (listener != null) {
            listener.onPageFinished(view, url);
        }
    }

    @Override
    public void onLoadStarted(LTWebView view, String url, Bitmap favicon) {
        Log.d("LTA onPageStarted", url);
        if (listener != null) {
            listener.onPageStarted(view, url, favicon);
        }
    }


    @Override
    public boolean shouldOverrideUrl(LTWebView view, String url) {
        Log.d("LTA shouldOverrideUrl", url);
        // The superclass decides first, and it is given null as the view.
        if (super.shouldOverrideUrlLoading(null, url)) {
            return true;
        }
        if (openExternalApp(view, url) ||
                openPaymentApp(view, url)) {
            return true;
        }
        if (listener != null) {
            if (listener.shouldOverrideUrl(view, url)) {
                return true;
            }
        }
        return false;
    }


}
