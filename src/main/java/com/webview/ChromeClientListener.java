/*
 * Callbacks the app receives from an engine's page chrome, handed the engine-neutral LTWebView
 * instead of a platform view. The page waits on the callback it passes for each answer: a
 * JsDialogResult for an alert or confirm, the ValueCallback for a file chooser, and the
 * GeolocationPermissions callback for a location prompt.
 */
package com.webview;

import android.net.Uri;
import android.os.Message;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

public interface ChromeClientListener {
    void onHideCustomView();

    void openFileChooser(ValueCallback<Uri> uploadCallback, String acceptType, String capture);

    boolean onShowFileChooser(LTWebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

    void onCloseWindow(LTWebView view);

    boolean onCreateWindow(LTWebView view, boolean isDialog, boolean isUserGesture, Message resultMsg);

    void onProgressChanged(LTWebView view, int newProgress);

    void onReceivedTitle(LTWebView view, String title);

    void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback);

    void onGeolocationPermissionsHidePrompt();

    boolean onJsAlert(LTWebView view, String url, String message, JsDialogResult result);

    boolean onJsConfirm(LTWebView view, String url, String message, JsDialogResult result);
}
