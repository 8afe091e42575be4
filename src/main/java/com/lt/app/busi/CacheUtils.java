package com.lt.app.busi;

import com.webview.LTWebView;

public class CacheUtils {

    public interface ClearCallback {
        void onCleared();
    }

    /**
     * Clears the web view's cache, memory and disk, then calls back.
     */
    public static void clearCache(ClearCallback callback, LTWebView webView) {
        webView.clearCache(true);
        callback.onCleared();
    }
}
