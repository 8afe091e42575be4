/*
 * Adapts the Tencent X5 SDK WebView to the same browser interface as the platform-backed view. It
 * keeps matching settings, scroll, download and user-agent handling, and turns app listeners into
 * SDK clients. Events the SDK reports with its own types are bridged to the types the listeners
 * expect: the platform ValueCallback for script results, GeolocationPermissions.Callback, and
 * WebChromeClient.FileChooserParams. The only state kept here is the scroll listener. Passing null
 * to a listener setter clears the SDK client.
 */
package com;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;

import com.browser.base.TencentWebViewBase;
import com.webview.ChromeClientListener;
import com.webview.DownloadCallback;
import com.webview.JsDialogResult;
import com.webview.LTWebView;
import com.webview.ScrollListener;
import com.webview.WebViewClientListener;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class TencentWebView extends TencentWebViewBase {
    private ScrollListener scrollListener;

    public TencentWebView(Context context) {
        super(context);
    }

    @Override
    public void loadJavascript(String script) {
        // Calls the SDK's evaluateJavascript directly, with no version check and no result
        // callback.
        super.evaluateJavascript(script, null);
    }

    @Override
    public void evaluateJavascript(String script, final ValueCallback<String> callback) {
        // The app passes a platform ValueCallback, which the SDK does not accept, so it is wrapped
        // in the SDK's ValueCallback that forwards each result string; null means the result is
        // not delivered.
        super.evaluateJavascript(script, callback == null ? null : new com.tencent.smtt.sdk.ValueCallback<String>() {
            @Override
            public void onReceiveValue(String retValue) {
                callback.onReceiveValue(retValue);
            }
        });
    }

    @Override
    public void initSettings() {
        super.initSettings();
        // The guard checks the device API level, even though the CookieManager here is the SDK's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
            CookieManager.getInstance().acceptThirdPartyCookies(this);
        }
        
        WebSettings settings = this.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setAppCacheEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);

        // Unlike the platform view, this call has no API-level guard.
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    @Override
    public LTWebView.HitTestData getLTHitTestResult() {
        WebView.HitTestResult result = super.getHitTestResult();
        LTWebView.HitTestData data = new LTWebView.HitTestData();
        data.setExtra(result == null ? null : result.getExtra());
        // With a null hit result, type falls back to the platform UNKNOWN_TYPE constant rather
        // than an SDK one, keeping HitTestData values on the same scale for both implementations.
        data.setType(result == null ? android.webkit.WebView.HitTestResult.UNKNOWN_TYPE : result.getType());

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
        // Only the vertical offset t is reported, after super has handled the scroll.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScroll(t);
        }
    }

    @Override
    public void setDownloadListener(final DownloadCallback downloadCallback) {
        // The SDK's DownloadListener is used here; null clears it, and otherwise all download
        // values are forwarded unchanged.
        super.setDownloadListener(downloadCallback == null ? null : new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                downloadCallback.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
            }
        });
    }

    @Override
    public void setGeolocationEnabled(boolean enabled) {
        WebSettings settings = getSettings();
        // The SDK settings are given the same app-private "database" directory, and the database
        // is enabled whatever value enabled has.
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
        // Appends with one space, as in the platform view: "UA" plus "Ext/1" becomes "UA Ext/1",
        // and repeated calls stack suffixes.
        settings.setUserAgentString(settings.getUserAgentString() + " " + userAgent);
    }

    @Override
    public void setVScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    public void setWebChromeClient(final ChromeClientListener listener) {
        if (listener == null) {
            super.setWebChromeClient((WebChromeClient) null);
        } else {
            // Anonymous SDK WebChromeClient. Simple events are forwarded after casting the SDK
            // WebView to LTWebView, and SDK-specific argument types are adapted first.
            super.setWebChromeClient(new WebChromeClient() {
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
                    // The SDK's JsResult is wrapped in JsDialogResult so listeners use the same
                    // confirm/cancel type for both web views; null stays null.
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

                @Override
                public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissionsCallback callback) {
                    // A null SDK callback reaches the listener as null; otherwise it is wrapped as
                    // a platform GeolocationPermissions.Callback.
                    if (callback == null) {
                        listener.onGeolocationPermissionsShowPrompt(origin, null);
                    } else {
                        listener.onGeolocationPermissionsShowPrompt(origin, new GeolocationPermissions.Callback() {
                            @Override
                            public void invoke(String origin2, boolean allow, boolean remember) {
                                // The answer is applied to the origin of the original prompt; the
                                // origin the listener passes to invoke is ignored.
                                callback.invoke(origin, allow, remember);
                            }
                        });
                    }
                }

                // The SDK FileChooserParams are copied into a platform FileChooserParams whose
                // getters delegate to them, and the SDK value callback is passed as it is. That
                // platform class exists only from API 21, hence the TargetApi marker.
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean onShowFileChooser(WebView view, final com.tencent.smtt.sdk.ValueCallback<Uri[]> filePathCallback, final FileChooserParams params) {
                    return listener.onShowFileChooser((LTWebView) view, filePathCallback, params == null ? null : new android.webkit.WebChromeClient.FileChooserParams() {
                        @Override
                        public Intent createIntent() {
                            return params.createIntent();
                        }

                        @Override
                        public String[] getAcceptTypes() {
                            return params.getAcceptTypes();
                        }

                        @Override
                        public String getFilenameHint() {
                            return params.getFilenameHint();
                        }

                        @Override
                        public int getMode() {
                            return params.getMode();
                        }

                        @Override
                        public CharSequence getTitle() {
                            return params.getTitle();
                        }

                        @Override
                        public boolean isCaptureEnabled() {
                            return params.isCaptureEnabled();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void setWebViewClient(final WebViewClientListener listener) {
        if (listener == null) {
            super.setWebViewClient((WebViewClient) null);
        } else {
            super.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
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
                public void onReceivedHttpError(WebView webView, WebResourceRequest resourceRequest, WebResourceResponse errorResponse) {
                    // Only the view reaches the listener; the request and response arguments are
                    // always null here, so listener code shared with the platform view must handle
                    // nulls.
                    listener.onLoadHttpError((LTWebView) webView, null, null);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // As in the platform view, any SSL error cancels the load, and the listener is
                    // not told.
                    handler.cancel();
                }
            });
        }
    }
}
