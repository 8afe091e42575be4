/* Stand-in for the X5 browser engine (not served): hands on to the platform WebView. */
package com.tencent.smtt.sdk;

public class CookieManager {
    private static final CookieManager instance = new CookieManager();

    public static CookieManager getInstance() {
        return instance;
    }

    public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView.view, accept);
    }

    public boolean acceptThirdPartyCookies(WebView webView) {
        return android.webkit.CookieManager.getInstance().acceptThirdPartyCookies(webView.view);
    }
}
