/*
 * Engine-neutral view contract: the app sets up, loads and scripts a page through it whether it
 * wraps the platform WebView or the x5 engine, and the engine tests drive both. Listeners use the
 * app's own interfaces (DownloadCallback, ScrollListener, ChromeClientListener,
 * WebViewClientListener) instead of engine types, and hit tests come back as a plain HitTestData.
 */
package com.webview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import java.util.Map;

/**
 * The calls the app makes on a web view, whichever engine is behind it.
 */
public interface LTWebView extends com.c.a.a_2 {

    /**
     * Plain holder for a hit test's type and extra; for an image, the engine tests expect
     * WebView.HitTestResult.IMAGE_TYPE and the image URL.
     */
    class HitTestData {
        private int type;
        private String extra;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getExtra() {
            return extra;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }
    }

    Context getContext();

    View getView();

    void setLayoutParams(ViewGroup.LayoutParams params);

    void setLongClickable(boolean longClickable);

    void setOnLongClickListener(View.OnLongClickListener listener);

    void initSettings();

    void setUserAgent(String userAgent);

    /**
     * setUserAgent replaces the whole agent, while the engine tests show this value appended after
     * the app's own token.
     */
    void setUserAgentExt(String userAgent);

    void setGeolocationEnabled(boolean enabled);

    void setDownloadListener(DownloadCallback downloadCallback);

    void setVScrollListener(ScrollListener listener);

    void setWebChromeClient(ChromeClientListener listener);

    void setWebViewClient(WebViewClientListener listener);

    void addJavascriptInterface(Object object, String name);

    HitTestData getLTHitTestResult();

    void loadUrl(String url);

    void loadUrl(String url, Map<String, String> headers);

    void loadData(String data, String mimeType, String encoding);

    void loadJavascript(String js);

    /**
     * Runs a script, given with or without a leading "javascript:".
     */
    default void runScript(String script) {
        // The prefix is 11 characters, so "javascript:go()" becomes "go()" and "b()" passes
        // through unchanged; the prefix is removed only when it leads.
        loadJavascript(script.startsWith("javascript:") ? script.substring(11) : script);
    }

    void evaluateJavascript(String script, ValueCallback<String> callback);

    String getUrl();

    String getTitle();

    boolean canGoBack();

    void goBack();

    void reload();

    void stopLoading();

    void clearHistory();

    void clearCache(boolean includeDiskFiles);

    void destroy();
}
