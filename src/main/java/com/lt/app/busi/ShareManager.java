/*
 * Shares the current WebView page to WeChat (timeline or chat) or QQ (friend or Qzone). The caller
 * picks a target directly or through an action sheet. A single shared instance is bound by
 * attach() to the WebView and the optional ShareData. Share details are built from that data, with
 * the page URL, title and meta description as fallbacks, and then sent through the matching SDK.
 * The outcome returns through onShareResult, from the QQ listener or from the WeChat entry
 * activity. That call notifies the stored callback and the page's jsBridge, then unbinds the
 * WebView, so each attach() serves one share.
 */
package com.lt.app.busi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.google.gson.Gson;
import com.widget.actionsheet.ActionSheet;
import com.webview.LTWebView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.lt.app.App;
import com.lt.app.BaseActivity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.evvivia.cy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Its action-sheet listener methods map a tapped row back to an action code kept in actionCodes.
 */
public class ShareManager implements ActionSheet.ActionSheetListener {

    public interface ShareDoneListener {

        /**
         * shareType is the action code 0 to 3 that was attempted; success comes from the
         * platform's result.
         */
        void onShareDone(int shareType, boolean success, String errorString);
    }

    /**
     * Only one share runs at a time; WxEntryActivity finds it through getInstance() to report
     * WeChat results.
     */
    private static ShareManager sInstance = null;

    private LTWebView webView;
    private ShareData shareData;

    private interface ShareInfoListener {

        void onInfoReady(ShareInfo info);
    }

    public static class ShareInfo {

        public String title;
        public String summary;
        public String url;
        public String imageUrl;
    }

    private ShareDoneListener callback = null;

    private ShareManager() {
    }

    /**
     * Returns null until attach() has succeeded once, so callers must check for null.
     */
    public static ShareManager getInstance() {
        return sInstance;
    }

    /**
     * Returns null unless the WebView runs inside a BaseActivity, which the QQ result routing and
     * the action sheet rely on. Each call replaces the bound WebView and share data on the same
     * instance.
     */
    public static ShareManager attach(LTWebView webView, ShareData shareData) {
        if (webView == null) {
            return null;
        }
        Context context = webView.getContext();
        if (!(context instanceof BaseActivity)) {
            return null;
        }
        if (sInstance == null) {
            sInstance = new ShareManager();
        }
        sInstance.webView = webView;
        sInstance.shareData = shareData;
        return sInstance;
    }

    /**
     * Calls the listener once, either immediately or later from the evaluateJavascript callback,
     * so callers must not assume it is synchronous.
     */
    private void prepareShareInfo(final ShareInfoListener listener) {
        final ShareInfo info = new ShareInfo();
        String url = webView.getUrl();

        ShareData data = shareData;
        // Explicit share data wins; otherwise data comes from ShareData.fromUrl on the page URL,
        // or is empty when there is no URL.
        if (data == null && !TextUtils.isEmpty(url)) {
            data = ShareData.fromUrl(url);
        } else if (data == null) {
            data = new ShareData();
        }
        info.url = !TextUtils.isEmpty(data.url) ? data.url : url;
        info.title = !TextUtils.isEmpty(data.title) ? data.title : webView.getTitle();
        // If there is no title from data or page, the URL is used, so the title is never empty
        // when a URL exists.
        if (TextUtils.isEmpty(info.title)) {
            info.title = info.url;
        }
        info.imageUrl = !TextUtils.isEmpty(data.image) ? data.image : App.getConfig().shareImg;
        // evaluateJavascript exists only from API 19 (KitKat), so older devices skip the meta
        // lookup and use the URL as the summary.
        if (!TextUtils.isEmpty(data.description) || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            info.summary = !TextUtils.isEmpty(data.description) ? data.description : info.url;
            listener.onInfoReady(info);
            return;
        }

        // Reads the content of the page's <meta name="description"> tag
        String script = "(function(){for(var a=document.getElementsByTagName('meta'),b=0;b<a.length;b++){var c=a[b];" +
                "if(c.getAttribute('name')&&'description'==c.getAttribute('name').toLowerCase())return c.getAttribute('content')}return''})();";
        webView.evaluateJavascript(script, new ValueCallback<String>() {

            private void handleDescription(String value) {
                // evaluateJavascript returns the result as a JSON literal, so an empty description
                // arrives as two quote characters. Results of six characters or fewer fall back to
                // the URL, and longer ones are unquoted with Gson.
                if (TextUtils.isEmpty(value) || value.length() <= 6) {
                    info.summary = info.url;
                } else {
                    info.summary = new Gson().fromJson(value, String.class);
                }
                listener.onInfoReady(info);
            }

            @Override
            public void onReceiveValue(String result) {
                handleDescription(result);
            }
        });
    }

    /**
     * Parallel lists built by showShareDialog: label i on the sheet triggers action code i in
     * actionCodes, for example [2, 3] when only QQ is enabled.
     */
    private List<Integer> actionCodes;
    private List<String> actionLabels;
    // 33 and 34 are the feature switches for WeChat and QQ sharing
    private final boolean wxEnabled = App.isSwitchOn(33, true)
            && WeChatHelper.isSupported() && !TextUtils.isEmpty(App.getInstance().getWxAppId());
    private final boolean qqEnabled = App.isSwitchOn(34, true)
            && !TextUtils.isEmpty(App.getInstance().getQqAppId());
    /**
     * -1 while no share is in flight; it is set just before sharing and is reported back through
     * onShareResult.
     */
    private int shareType = -1;

    /**
     * Codes: 0 is the WeChat timeline, 1 a WeChat chat, 2 a QQ friend and 3 Qzone; any other code
     * does nothing and returns false.
     */
    private boolean performAction(int code) {
        switch (code) {
            case 0:
                return shareToWeChat(true);
            case 1:
                return shareToWeChat(false);
            case 2:
                return shareToQq(false);
            case 3:
                return shareToQq(true);
        }

        return false;
    }

    public static boolean share(int selection, LTWebView webView, ShareData shareData) {
        return shareWithCallback(selection, webView, shareData, null);
    }

    /**
     * A selection outside 0 to 3, such as -1, opens the picker; a value in range shares directly.
     * It returns false when attach fails or the chosen platform is disabled.
     */
    public static boolean shareWithCallback(final int selection, LTWebView webView, ShareData shareData, ShareDoneListener callback) {
        final ShareManager mgr = attach(webView, shareData);
        if (mgr == null) {
            return false;
        }

        // Stored before dispatch because the result can arrive much later, and onShareResult
        // clears it after one use.
        mgr.callback = callback;
        if (selection < 0 || selection > 3) {
            return mgr.showShareDialog();
        }

        return mgr.performAction(selection);
    }

    private boolean shareToQq(final boolean toQzone) {
        if (!qqEnabled) {
            reset();
            return false;
        }

        // Recorded before the asynchronous info lookup so that onShareResult reports the right
        // type.
        shareType = toQzone ? 3 : 2;
        Activity activity = (Activity) webView.getContext();
        prepareShareInfo(new ShareInfoListener() {

            @Override
            public void onInfoReady(ShareInfo info) {
                Tencent m = App.getInstance().getTencent();
                if (m == null) {
                    return;
                }

                final Bundle params = new Bundle();
                // The parameter keys follow the Tencent SDK's share bundle.
                params.putInt("req_type", 1);
                params.putString("title", info.title);
                params.putString("summary", info.summary);
                params.putString("targetUrl", info.url);
                if (!TextUtils.isEmpty(info.imageUrl)) {
                    // Qzone takes a list of image URLs under imageUrl, while a QQ friend share
                    // takes a single string.
                    if (toQzone) {
                        ArrayList<String> urls = new ArrayList<>();
                        urls.add(info.imageUrl);
                        params.putSerializable("imageUrl", urls);
                    } else {
                        params.putString("imageUrl", info.imageUrl);
                    }
                }

                params.putString("appName", App.getInstance().getAppName());

                IUiListener listener = new IUiListener() {

                    @Override
                    public void onCancel() {
                        onShareResult(false, null);
                    }

                    @Override
                    public void onComplete(Object result) {
                        onShareResult(true, null);
                    }

                    @Override
                    public void onError(UiError error) {
                        onShareResult(false, null);
                    }
                };

                if (activity instanceof BaseActivity) {
                    final BaseActivity baseActivity = (BaseActivity) activity;
                    // QQ returns its result through onActivityResult, so a one-shot hook on the
                    // activity passes it to Tencent.onActivityResultData, which then calls the
                    // IUiListener.
                    baseActivity.setResultListener(new BaseActivity.ResultListener() {

                        @Override
                        public void onActivityResult(int requestCode, int rc, Intent data) {
                            Tencent.onActivityResultData(requestCode, rc, data, listener);
                            baseActivity.setResultListener(null);
                        }
                    });
                }
                if (toQzone) {
                    m.shareToQzone(activity, params, listener);
                } else {
                    m.shareToQQ(activity, params, listener);
                }
                // Clears the sheet codes and share data right after handing off; the result still
                // comes later through the listener.
                reset();
            }
        });
        return true;
    }

    private boolean showShareDialog() {
        if (actionCodes == null) {
            actionCodes = new ArrayList<>(4);
        }
        if (actionLabels == null) {
            actionLabels = new ArrayList<>(4);
        }
        // Lists are reused between dialogs and are cleared so entries from an earlier dialog never
        // remain.
        actionCodes.clear();
        actionLabels.clear();

        if (wxEnabled) {
            actionLabels.add(App.getStr(R.string.share_wx_timeline));
            actionCodes.add(0);
            actionLabels.add(App.getStr(R.string.share_wx_friend));
            actionCodes.add(1);
        }

        if (qqEnabled) {
            actionLabels.add(App.getStr(R.string.share_qq_friend));
            actionCodes.add(2);
            actionLabels.add(App.getStr(R.string.share_qq_zone));
            actionCodes.add(3);
        }

        // With both platforms disabled there is nothing to offer, and false tells the caller that
        // no dialog was shown.
        if (actionLabels.size() == 0) {
            return false;
        }

        String[] labels = new String[actionLabels.size()];
        actionLabels.toArray(labels);
        // Only the labels are cleared; actionCodes must survive until the user taps a row.
        actionLabels.clear();

        BaseActivity baseActivity = (BaseActivity) webView.getContext();
        ActionSheet.createBuilder(baseActivity, baseActivity.getSupportFragmentManager()).setCancelButtonTitle(R.string.cancel)
                .setOtherButtonTitles(labels).setCancelableOnTouchOutside(true).setListener(this).show();
        return true;
    }

    private boolean shareToWeChat(final boolean timeline) {
        if (!wxEnabled) {
            reset();
            return false;
        }

        shareType = timeline ? 0 : 1;
        final Context context = webView.getContext();
        prepareShareInfo(new ShareInfoListener() {

            @Override
            public void onInfoReady(final ShareInfo info) {
                if (!TextUtils.isEmpty(info.imageUrl)) {
                    // The thumbnail is fetched with Ion before sharing. If the result is null,
                    // shareWebpage uses the launcher icon instead.
                    Ion.with(context).load(info.imageUrl).asBitmap().setCallback(
                            new FutureCallback<Bitmap>() {

                                @Override
                                public void onCompleted(Exception ex, Bitmap result) {
                                    WeChatHelper.shareWebpage(timeline, info, result);
                                    reset();
                                }
                            });
                } else {
                    WeChatHelper.shareWebpage(timeline, info, null);
                    reset();
                }
            }
        });
        return true;
    }

    /**
     * Without share data, the next prepareShareInfo derives details from the page again.
     */
    private void reset() {
        if (actionCodes != null) {
            actionCodes.clear();
        }
        shareData = null;
    }

    @Override
    public void onOtherButtonClick(ActionSheet dialog, int selection) {
        // A cleared or shorter code list makes the index out of range, and the tap is then
        // ignored.
        if (selection >= actionCodes.size()) {
            return;
        }
        performAction(actionCodes.get(selection));
    }

    @Override
    public void onDismiss(ActionSheet dialog, boolean cancelled) {
        reset();
    }

    /**
     * Runs once per share. It reports to the Java callback, then calls
     * jsBridge.onShareDone(success, type) in the page if that function exists. For example, a
     * successful WeChat chat share runs jsBridge.onShareDone(true,1).
     */
    public void onShareResult(boolean success, String error) {
        if (callback != null) {
            callback.onShareDone(shareType, success, error);
        }
        callback = null;
        if (webView != null) {
            String script = "javascript:if ((typeof jsBridge != 'undefined') && (typeof jsBridge.onShareDone == 'function')) jsBridge.onShareDone("
                    + (success ? "true" : "false") + "," + String.valueOf(shareType) + ")";
            webView.loadUrl(script);
        }
        // Clearing the type and the WebView means a repeated result only reaches the page if a new
        // attach() has happened.
        shareType = -1;
        webView = null;
    }
}
