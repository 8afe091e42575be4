/*
 * Adapts events from the app's custom web view to the rest of the app. Page progress and titles go
 * to an LTWebEventListener, and file picker requests are handed to that listener. Page alert and
 * confirm calls are shown as native dialogs, geolocation is granted once runtime permissions are
 * in place, and pop-up windows get a child web view. The listener may be null, and every listener
 * call is guarded for that. Closing and permission requests depend on the view's context being an
 * Activity or BaseActivity.
 */
package com.lt.app.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.lt.app.App;
import com.lt.app.AppUtils;
import com.lt.app.BaseActivity;
import com.webview.ChromeClientListener;
import com.webview.JsDialogResult;
import com.webview.LTWebView;
import com.webview.WebViewClientListener;

public class LTChromeClient implements ChromeClientListener {

    private final LTWebView webView;
    private final LTWebEventListener listener;
    private final String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Created lazily by ensureDialogHelper on the first script dialog and then reused.
     */
    private DialogHelper dialogHelper = null;

    public LTChromeClient(LTWebView webView, LTWebEventListener listener) {
        super();
        this.webView = webView;
        this.listener = listener;
    }

    /**
     * Binds the helper to the first context seen; later calls with another view's context keep the
     * first one.
     */
    private void ensureDialogHelper(Context context) {
        if (dialogHelper == null) {
            dialogHelper = new DialogHelper(context);
        }
    }

    @Override
    public void onHideCustomView() {

    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
    }

    @Override
    public void openFileChooser(final ValueCallback<Uri> uploadCallback,
                    String acceptType, String capture) {
        // Legacy single-file picker adapted to the array form the listener uses: the first chosen
        // URI, or null when nothing was picked, is handed back. The accept type becomes a
        // one-element type array and no intent is passed.
        if (listener != null) {
            listener.onFileChooser(new ValueCallback<Uri[]>() {
                @Override
                public void onReceiveValue(Uri[] uris) {
                    Uri uri = uris != null && uris.length > 0 ? uris[0] : null;
                    Log.d("DDD openFileChooser", uri != null ? uri.toString() : "NULL");
                    uploadCallback.onReceiveValue(uri);
                }
            }, null, new String[]{acceptType});

        }
    }

    @Override
    public void onCloseWindow(LTWebView view) {
        // Closing a window closes the whole hosting Activity; other contexts are left untouched.
        Context context = view.getContext();
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    @Override
    public void onProgressChanged(LTWebView view, int newProgress) {
        if (listener != null) {
            listener.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public void onReceivedTitle(LTWebView view, String title) {
        if (listener != null) {
            listener.onTitleReceived(view, title);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // Every path answers with allow and retain both true; the paths differ only in whether
        // location permissions are requested first.
        Context context = webView.getContext();

        if (context instanceof BaseActivity) {
            final BaseActivity activity = (BaseActivity) context;
            // Location wants to be enabled.
            if (!lib.permissions.core.PermissionHelper.hasPermissions(activity, locationPermissions)) {
                // One-shot callback: it clears itself before answering, and grants for request
                // code 10 whatever the permission results were.
                activity.setPermissionCallback(new BaseActivity.PermissionCallback() {
                    @Override
                    public void onPermissionsResult(int request, String[] permissions, int[] results) {
                        activity.setPermissionCallback(null);
                        if (request == 10) {
                            callback.invoke(origin, true, true);
                        }
                    }
                });
                android.support.v4.app.ActivityCompat.requestPermissions(activity, locationPermissions, 10);
            } else {
                callback.invoke(origin, true, true);
            }

        } else {
            // Without a BaseActivity there is no way to request permissions, so access is granted
            // straight away.
            callback.invoke(origin, true, true);
        }
    }

    @Override
    public boolean onShowFileChooser(final LTWebView view, final ValueCallback<Uri[]> filePathCallback,
                     WebChromeClient.FileChooserParams fileChooserParams) {
        if (listener != null) {
            Intent intent = null;
            // FileChooserParams.createIntent exists only from Lollipop, so older devices pass a
            // null intent to the listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent = fileChooserParams != null ? fileChooserParams.createIntent() : null;
            }
            // A null page callback stays null; otherwise the wrapper passes the picked URIs
            // through unchanged.
            final ValueCallback<Uri[]> wrapped = filePathCallback == null ? null : new ValueCallback<Uri[]>() {
                @Override
                public void onReceiveValue(Uri[] uris) {
                    filePathCallback.onReceiveValue(uris);
                }
            };
            listener.onFileChooser(wrapped, intent, null);
        }
        // Returns true even when there is no listener.
        return true;
    }

    @Override
    public boolean onJsAlert(LTWebView view, String url, String message, final JsDialogResult result) {
        ensureDialogHelper(view.getContext());
        // Returning true marks the alert as handled here; the page stays paused until the dialog
        // callback calls confirm or cancel.
        dialogHelper.showAlert(message, new DialogHelper.ResultCallback() {
            @Override
            public void onResult(boolean r, String v) {
                if (r) {
                    result.confirm();
                } else {
                    result.cancel();
                }
            }
        });
        return true;
    }

    @Override
    public boolean onJsConfirm(LTWebView view, String url, String message, final JsDialogResult result) {
        ensureDialogHelper(view.getContext());
        dialogHelper.showConfirm(message, new DialogHelper.ResultCallback() {
            @Override
            public void onResult(boolean r, String v) {
                if (r) {
                    result.confirm();
                } else {
                    result.cancel();
                }
            }
        });
        return true;
    }

    @Override
    public boolean onCreateWindow(final LTWebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        final Context context = webView.getContext();
        // The child view is built from the message's payload; sendToTarget below delivers the
        // message only after the child's client is set.
        LTWebView wv = AppUtils.createWindow(context, resultMsg.obj);
        wv.setWebViewClient(new WebViewClientListener() {
            @Override
            public void onLoadError(LTWebView view, int errorCode, String description, String failingUrl) {

            }

            @Override
            public void onLoadHttpError(LTWebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

            }

            @Override
            public void onLoadFinished(LTWebView view, String url) {

            }

            @Override
            public void onLoadStarted(LTWebView view, String url, Bitmap favicon) {

            }

            @Override
            public boolean shouldOverrideUrl(LTWebView view, String url) {
                if (!App.isSwitchOn(1, true)) {
                    webView.loadUrl(url);
                } else {
                    AppUtils.openWindow(context, url);
                }
                return true;
            }
        });
        resultMsg.sendToTarget();
        return true;
    }


}
