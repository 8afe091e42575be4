/*
 * Exposes the ltApp object to page script and turns its calls into app work. The share, WeChat
 * login, WeChat pay and QR scan requests are posted to the web view's thread. Their results go
 * back to the page through callPage, which builds a guarded jsBridge call with JSON-encoded
 * arguments. isWxInstalled answers directly on the calling thread, and create is the only way to
 * build a bridge, since the constructor is private.
 */
package com.lt.app.busi;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.lt.app.BaseActivity;
import com.lt.app.QrActivity;
import com.webview.LTWebView;

/**
 * The page's way to the app, as window.ltApp. Each answer goes to the function of that name that the
 * page set on jsBridge: onShareResult(type, success, error), onWxLogin(error, message),
 * onWxPay(error, message), onQrResult(text).
 */
public class JsBridge {
    private static final int QR_REQUEST = 7001;

    private final LTWebView webView;
    /**
     * Decodes the share JSON and encodes every argument that callPage sends to the page.
     */
    private final Gson gson = new Gson();

    private JsBridge(LTWebView webView) {
        this.webView = webView;
    }

    public static JsBridge create(LTWebView webView) {
        JsBridge bridge = new JsBridge(webView);
        webView.addJavascriptInterface(bridge, "ltApp");
        return bridge;
    }

    /**
     * Shares the page, or the given JSON share data; type 0-3 picks the target, any other shows the sheet.
     */
    @JavascriptInterface
    public void share(final int type, final String json) {
        // JavascriptInterface methods run off the main thread, so work that touches views is
        // posted to the web view's own thread.
        post(new Runnable() {
            @Override
            public void run() {
                // A null or empty json reaches ShareManager as null data.
                ShareData data = TextUtils.isEmpty(json) ? null : gson.fromJson(json, ShareData.class);
                ShareManager.shareWithCallback(type, webView, data, new ShareManager.ShareDoneListener() {
                    @Override
                    public void onShareDone(int shareType, boolean success, String errorString) {
                        callPage("onShareResult", shareType, success, errorString);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void wxLogin() {
        post(new Runnable() {
            @Override
            public void run() {
                WeChatHelper.sendAuthRequest(webView.getContext(), answer("onWxLogin"));
            }
        });
    }

    @JavascriptInterface
    public void wxPay(final String appId, final String partnerId, final String prepayId, final String nonceStr,
                      final String packageValue, final String timeStamp, final String sign) {
        post(new Runnable() {
            @Override
            public void run() {
                WeChatHelper.sendPayRequest(appId, partnerId, prepayId, nonceStr, packageValue, timeStamp, sign,
                        webView.getContext(), answer("onWxPay"));
            }
        });
    }

    @JavascriptInterface
    public boolean isWxInstalled() {
        return WeChatHelper.isWxInstalled();
    }

    @JavascriptInterface
    public void scanQr() {
        post(new Runnable() {
            @Override
            public void run() {
                // Requires the web view's context to be a BaseActivity; any other context throws
                // ClassCastException here.
                final BaseActivity activity = (BaseActivity) webView.getContext();
                activity.setResultListener(new BaseActivity.ResultListener() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        // Other request codes pass through with the listener still set; the QR
                        // answer clears it, so it fires once per scan.
                        if (requestCode == QR_REQUEST) {
                            activity.setResultListener(null);
                            // A canceled scan or missing data sends null, which reaches the page
                            // as the literal null.
                            callPage("onQrResult", resultCode == Activity.RESULT_OK && data != null
                                    ? data.getStringExtra("k_result") : null);
                        }
                    }
                });
                activity.startActivityForResult(new Intent(activity, QrActivity.class)
                        .putExtra("k_needresult", true), QR_REQUEST);
            }
        });
    }

    /**
     * Both WeChat requests report through the same listener type, so one adapter forwards error
     * and message to the named page function.
     */
    private WeChatHelper.WxAuthListener answer(final String function) {
        return new WeChatHelper.WxAuthListener() {
            @Override
            public void onAuthResult(int error, String message) {
                callPage(function, error, message);
            }
        };
    }

    private void post(Runnable runnable) {
        webView.getView().post(runnable);
    }

    private void callPage(String function, Object... args) {
        StringBuilder list = new StringBuilder();
        for (Object arg : args) {
            // Each argument becomes a JSON literal, so strings come out quoted and escaped:
            // callPage("onWxLogin", 0, "ok") runs jsBridge.onWxLogin(0,"ok").
            list.append(list.length() == 0 ? "" : ",").append(gson.toJson(arg));
        }
        // The typeof checks make the call do nothing on pages that define no jsBridge, or no
        // function of that name.
        webView.runScript("if ((typeof jsBridge != 'undefined') && (typeof jsBridge." + function + " == 'function')) jsBridge."
                + function + "(" + list + ")");
    }
}
