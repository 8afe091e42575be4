/*
 * Starts the app's activities and builds its web views and loading indicators. openWindow and
 * openUri route a URL into a WebActivity, and openExternal hands it to any app through
 * ACTION_VIEW. All three go through start, which adds a new-task flag when the context is not an
 * Activity. createWebView picks the engine from the loaded config and sends each page download to
 * openExternal, and createWindow builds on it to answer a page's request for a new window.
 */
package com.lt.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.SystemWebView;
import com.TencentWebView;
import com.lt.app.busi.LoadingPopup;
import com.lt.app.model.AppConfig;
import com.webview.DownloadCallback;
import com.webview.LTWebView;

public class AppUtils {

    /**
     * The loading dialog shown while the config loads.
     */
    public static class LoadingDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(new ProgressBar(getActivity()));
            // Set on the fragment rather than the dialog, so neither back nor an outside touch
            // closes it; the returned fragment has to be dismissed by the caller.
            setCancelable(false);
            return dialog;
        }
    }

    /**
     * Opens the URL in a new window of the app.
     */
    public static void openWindow(Context context, String url) {
        openUri(context, Uri.parse(url));
    }

    /**
     * Hands the URI to a WebActivity as its data.
     */
    public static void openUri(Context context, Uri uri) {
        start(context, new Intent(context, WebActivity.class).setData(uri));
    }

    /**
     * Opens the URL in another app or the browser; newTask starts it in a task of its own.
     */
    public static void openExternal(Context context, String url, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // Wrapped so that a URL no installed app can handle, where startActivity throws, is
            // only logged.
            start(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from a context that is not an Activity, such as the Application,
        // needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * A web view of the engine the config names, set up, with its downloads handed to another app.
     */
    public static LTWebView createWebView(final Context context) {
        AppConfig config = App.getConfig();
        // When the config has not loaded yet, or x5 is false, the platform WebView is used.
        LTWebView webView = config != null && config.x5 ? new TencentWebView(context) : new SystemWebView(context);
        webView.initSettings();
        webView.setGeolocationEnabled(true);
        webView.setDownloadListener(new DownloadCallback() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The web view downloads nothing itself; the URL goes to another app, in a task of
                // its own.
                openExternal(context, url, true);
            }
        });
        return webView;
    }

    /**
     * A web view for a page's new window, handed to the transport of the window request.
     */
    public static LTWebView createWindow(Context context, Object transport) {
        LTWebView webView = createWebView(context);
        // The transport's class tells which engine made the window request, and the view from
        // getView is cast to that engine's WebView class.
        if (transport instanceof WebView.WebViewTransport) {
            ((WebView.WebViewTransport) transport).setWebView((WebView) webView.getView());
        } else {
            ((com.tencent.smtt.sdk.WebView.WebViewTransport) transport).setWebView((com.tencent.smtt.sdk.WebView) webView.getView());
        }
        return webView;
    }

    public static DialogFragment showLoading(FragmentManager fragmentManager) {
        LoadingDialog dialog = new LoadingDialog();
        dialog.show(fragmentManager, "loading");
        return dialog;
    }

    public static PopupWindow showLoading(View view) {
        // The cast needs the view's context to be an Activity; style 2 gives the small, default
        // spinner.
        PopupWindow popup = LoadingPopup.create((Activity) view.getContext(), 2);
        // Centered in the view's window, with no offset.
        popup.showAtLocation(view, Gravity.CENTER, 0, 0);
        return popup;
    }

    public static void showAlert(Context context, String title, String message, DialogInterface.OnDismissListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(listener)
                .show();
    }
}
