/*
 * Adapts Android's built-in WebView to the app's browser interface. initSettings sets cookie and
 * page options. The setters turn the app's listener and callback types into platform
 * WebViewClient, WebChromeClient and DownloadListener objects that forward each event. Passing
 * null to one of those setters clears the matching platform client. The only state kept here is
 * the scroll listener, which is read on every scroll change. Each forwarding callback casts the
 * platform WebView back to LTWebView, so listeners receive the app's own type.
 */
package com;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.browser.base.SystemWebViewBase;
import com.webview.ChromeClientListener;
import com.webview.DownloadCallback;
import com.webview.JsDialogResult;
import com.webview.LTWebView;
import com.webview.ScrollListener;
import com.webview.WebViewClientListener;

import java.lang.reflect.Method;

public class SystemWebView extends SystemWebViewBase {
    /**
     * Set by setVScrollListener and read in onScrollChanged; it may be null, which turns scroll
     * reporting off.
     */
    private ScrollListener scrollListener;

    public SystemWebView(Context context) {
        super(context);
    }

    @Override
    public void initSettings() {
        super.initSettings();
        // The per-WebView third-party cookie switch only exists from API 21, so older devices keep
        // the CookieManager default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
            CookieManager.getInstance().acceptThirdPartyCookies(this);
        }

        // Fixed page settings applied on every init: wide viewport with overview mode fits pages
        // to the screen width, and zoom is off both by gesture and by built-in controls.
        WebSettings settings = this.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Both flags are needed for window.open and target links to reach onCreateWindow in
        // ChromeClientAdapter instead of loading in this view.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setAppCacheEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        // Mixed-content mode is API 21+; compatibility mode lets some HTTP subresources load on
        // HTTPS pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Autoplay without a tap; the setter is guarded by the API 17 check because it does not
        // exist on older platforms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

    }

    @Override
    public void loadJavascript(String js) {
        // From API 19, reflection looks up the public evaluateJavascript(String, ValueCallback)
        // and calls it with no result callback. Any exception during lookup or invoke falls
        // through to loadUrl with the same string, and so do older versions, so callers must pass
        // a string that also works through loadUrl.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Method m = this.getClass().getMethod("evaluateJavascript", new Class[]{String.class, ValueCallback.class});
                m.setAccessible(true);
                m.invoke(this, js, null);
            } catch (Exception e) {
                super.loadUrl(js);
            }
        } else {
            super.loadUrl(js);
        }
    }

    @Override
    public LTWebView.HitTestData getLTHitTestResult() {
        // getHitTestResult can return null; in that case extra is null and type falls back to the
        // platform UNKNOWN_TYPE, so callers always get a non-null HitTestData.
        WebView.HitTestResult result = super.getHitTestResult();
        LTWebView.HitTestData data = new LTWebView.HitTestData();
        data.setExtra(result == null ? null : result.getExtra());
        data.setType(result == null ? WebView.HitTestResult.UNKNOWN_TYPE : result.getType());
        return data;
    }

    public String getUserAgent() {
        return this.getSettings().getUserAgentString();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Super runs first so the view's own scroll handling is not skipped; only the new vertical
        // offset t reaches the listener, and horizontal scrolling is not reported.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScroll(t);
        }
    }

    @Override
    public void setDownloadListener(final DownloadCallback downloadCallback) {
        // A null callback removes the platform listener; otherwise every download start is
        // forwarded with all five values unchanged.
        super.setDownloadListener(downloadCallback == null ? null : new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                downloadCallback.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
            }
        });
    }

    @Override
    public void setGeolocationEnabled(boolean enabled) {
        WebSettings settings = this.getSettings();
        // The database and its path are set even when enabled is false. getDir creates the
        // app-private "database" directory if it does not exist yet, and the geolocation store is
        // kept there.
        settings.setDatabaseEnabled(true);
        settings.setGeolocationDatabasePath(getContext().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
        settings.setGeolocationEnabled(enabled);
    }

    @Override
    public void setUserAgent(String userAgent) {
        this.getSettings().setUserAgentString(userAgent);
    }

    @Override
    public void setUserAgentExt(String userAgent) {
        WebSettings settings = getSettings();
        // Appends to the current string with one space, so if the agent is "UA" and the argument
        // is "Ext/1" the result is "UA Ext/1". Each call appends again, so calling it twice
        // repeats the suffix.
        settings.setUserAgentString(settings.getUserAgentString() + " " + userAgent);
    }

    @Override
    public void setVScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }


    @Override
    public void setWebChromeClient(ChromeClientListener listener) {
        // The cast to WebChromeClient picks the platform overload of setWebChromeClient rather
        // than this override.
        if (listener == null) {
            super.setWebChromeClient((WebChromeClient) null);
        } else {
            super.setWebChromeClient(new ChromeClientAdapter(listener));
        }
    }

    @Override
    public void setWebViewClient(final WebViewClientListener listener) {
        if (listener == null) {
            // The cast selects the platform setWebViewClient overload; a non-null listener gets an
            // anonymous client that forwards each callback.
            super.setWebViewClient((WebViewClient) null);
        } else {
            super.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The return value decides whether the WebView skips loading the URL itself; a
                    // WebView that is not an LTWebView would make this cast throw
                    // ClassCastException.
                    return listener.shouldOverrideUrl((LTWebView) view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    listener.onLoadStarted((LTWebView) view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    listener.onLoadFinished((LTWebView) view, url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    listener.onLoadError((LTWebView) view, errorCode, description, failingUrl);
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    listener.onLoadHttpError((LTWebView) view, request, errorResponse);
                }

                // Any certificate error cancels the request without consulting the listener, so
                // such pages never load and the listener gets no SSL event.
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    handler.cancel();
                }
            });
        }
    }

    /**
     * Inner adapter holding one ChromeClientListener. Each override casts the view to LTWebView
     * and forwards the call, returning the listener's boolean where the platform expects one.
     */
    class ChromeClientAdapter extends WebChromeClient {
        final ChromeClientListener listener;

        ChromeClientAdapter(ChromeClientListener listener) {
            this.listener = listener;
        }

        @Override
        public void onCloseWindow(WebView window) {
            listener.onCloseWindow((LTWebView) window);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return listener.onCreateWindow((LTWebView) view, isDialog, isUserGesture, resultMsg);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // The platform JsResult is wrapped so the listener can confirm or cancel the dialog
            // through JsDialogResult; a null result is passed on as null.
            final JsDialogResult jsResult = result == null ? null : new JsDialogResult() {
                @Override
                public void cancel() {
                    result.cancel();
                }

                @Override
                public void confirm() {
                    result.confirm();
                }
            };
            return listener.onJsAlert((LTWebView) view, url, message, jsResult);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            final JsDialogResult jsResult = result == null ? null : new JsDialogResult() {
                @Override
                public void cancel() {
                    result.cancel();
                }

                @Override
                public void confirm() {
                    result.confirm();
                }
            };
            return listener.onJsConfirm((LTWebView) view, url, message, jsResult);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            listener.onReceivedTitle((LTWebView) view, title);
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            listener.onGeolocationPermissionsHidePrompt();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            listener.onProgressChanged((LTWebView) view, newProgress);
        }

        /**
         * Platform callback passed straight through; the listener must invoke it to answer the
         * prompt.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            listener.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        /**
         * Parameters are passed unchanged; the platform calls this override on API 21 and later.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            return listener.onShowFileChooser((LTWebView) webView, filePathCallback, fileChooserParams);
        }

        /**
         * Single-file chooser entry point, not an override of a public WebChromeClient method; the
         * upload callback and accept type are forwarded unchanged.
         */
        @Override
        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            listener.openFileChooser(uploadFile, acceptType, capture);
        }
    }
}
