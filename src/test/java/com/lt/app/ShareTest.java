/*
 * Robolectric tests for the share sheet, QQ and WeChat sharing, WeChat login and pay, and the
 * page's JavaScript bridge. Each test starts the home window through TestServer.startHome with a
 * JSON config. A share is started from the share button or from ShareManager.share or
 * shareWithCallback. Its result is then fed back by calling onActivityResult or
 * WXEntryActivity.onResp directly, and checked on the web view's last loaded URL or last evaluated
 * script. Configs that splice in IDS carry both app ids, and those without it exercise the no-id
 * paths.
 */
package com.lt.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListAdapter;

import com.SystemWebView;
import com.evvivia.cy.R;
import com.evvivia.cy.wxapi.WXEntryActivity;
import com.lt.app.busi.JsBridge;
import com.lt.app.busi.ShareData;
import com.lt.app.busi.ShareManager;
import com.lt.app.busi.WeChatHelper;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.tauth.Tencent;
import com.webview.LTWebView;
import com.widget.actionsheet.ActionSheet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static com.lt.app.StartTest.HOME;
import static com.lt.app.TestServer.idle;
import static com.lt.app.TestServer.startHome;
import static com.lt.app.TestServer.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Ends with a comma so it can go right after a config's opening brace and before its other
     * keys.
     */
    static final String IDS = "\"wxAppId\":\"wx123\",\"qqAppId\":\"100\",";

    /**
     * Returns the labels of the open action sheet in display order, or an empty list when no
     * ActionSheet fragment is attached, so tests can assert emptiness without a null check. Each
     * call goes through sheet, which idles the main looper first.
     */
    static List<String> sheetItems(WebActivity activity) {
        ActionSheet sheet = sheet(activity);
        List<String> items = new ArrayList<>();
        // The sheet's dialog is cast to AlertDialog to reach its ListView. With no sheet the
        // adapter stays null and the loop runs zero times.
        ListAdapter adapter = sheet == null ? null : ((AlertDialog) sheet.getDialog()).getListView().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    static ActionSheet sheet(WebActivity activity) {
        // Idling first lets a fragment transaction queued by a click or a share call commit, so a
        // sheet that was just requested is found.
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ActionSheet) {
                return (ActionSheet) fragment;
            }
        }
        return null;
    }

    @Test
    public void theShareSheetOffersTheConfiguredServices() throws Exception {
        // With both ids set and sharing on for the page, tapping the share button opens a
        // four-item sheet whose first entry is the WeChat timeline.
        WebActivity activity = startHome("{" + IDS + "\"url\":\"" + HOME + "\",\"page\":{\"share\":true}}");
        activity.findViewById(R.id.nav_share).performClick();
        assertEquals(4, sheetItems(activity).size());
        assertEquals(activity.getString(R.string.share_wx_timeline), sheetItems(activity).get(0));

        // With the sw entry keyed 33 set to false, share with type -1 still opens the sheet and
        // returns true, but it now holds two items and the QQ friend entry comes first.
        activity = startHome("{" + IDS + "\"url\":\"" + HOME + "\",\"sw\":{\"33\":false}}");
        assertTrue(ShareManager.share(-1, (LTWebView) webView(activity), null));
        assertEquals(activity.getString(R.string.share_qq_friend), sheetItems(activity).get(0));
        assertEquals(2, sheetItems(activity).size());

        // With no ids configured, share returns false and no sheet is attached.
        activity = startHome("{\"url\":\"" + HOME + "\"}");
        assertFalse(ShareManager.share(-1, (LTWebView) webView(activity), null));
        assertTrue(sheetItems(activity).isEmpty());
    }

    @Test
    public void qqShareHandsThePageToQqAndReportsItsResultToThePage() throws Exception {
        // shareImg supplies the image URL that the QQ share passes on as imageUrl.
        WebActivity activity = startHome("{" + IDS + "\"url\":\"" + HOME + "\",\"shareImg\":\"https://example.com/s.png\"}");
        WebView webView = webView(activity);
        ShareData data = new ShareData();
        data.title = "Title";
        assertTrue(ShareManager.share(2, (LTWebView) webView, data));
        // The share first asks the page for a script value. The answer "short" is not a quoted
        // JSON string, and the summary checked below ends up as the page URL.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("short");

        // QQ is started for a result. Its request code is what routes the RESULT_OK below back to
        // this share.
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Tencent.QQ_PACKAGE, share.intent.getPackage());
        Bundle extras = share.intent.getExtras();
        assertEquals("Title", extras.getString("title"));
        assertEquals(HOME, extras.getString("targetUrl"));
        assertEquals(HOME, extras.getString("summary"));
        assertEquals("https://example.com/s.png", extras.getString("imageUrl"));

        // RESULT_OK on that request code is reported to the page as onShareDone(true,2), where 2
        // is the share type passed above.
        activity.onActivityResult(share.requestCode, Activity.RESULT_OK, null);
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("jsBridge.onShareDone(true,2)"));

        // A web view built directly has loaded nothing. A type-2 share on it still works without
        // ShareData, and the page's quoted answer is unescaped into the summary: the inner quotes
        // come back as plain quote marks.
        SystemWebView unloaded = new SystemWebView(activity);
        assertTrue(ShareManager.share(2, unloaded, null));
        shadowOf(unloaded).getLastEvaluatedJavascriptCallback().onReceiveValue("\"A \\\"good\\\" page\"");
        assertEquals("A \"good\" page", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("summary"));
    }

    @Test
    public void aWeChatShareResponseReachesTheCallbackAndThePage() throws Exception {
        WebActivity activity = startHome("{" + IDS + "\"url\":\"" + HOME + "\"}");
        WebView webView = webView(activity);
        ShareData data = new ShareData();
        data.description = "A page worth sharing";
        final String[] done = new String[1];
        // Type 1 with a listener. The listener and the page are told about the result only when a
        // WeChat response arrives through WXEntryActivity.
        assertTrue(ShareManager.shareWithCallback(1, (LTWebView) webView, data, new ShareManager.ShareDoneListener() {
            @Override
            public void onShareDone(int shareType, boolean success, String errorString) {
                done[0] = shareType + " " + success;
            }
        }));

        // The entry activity is set up as if it had been launched, then handed a SendMessageToWX
        // response whose errCode 0 counts as success.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = 0;
        entry.onResp(resp);
        // The listener sees type 1 and success, the page gets onShareDone(true,1), and the entry
        // activity finishes itself.
        assertEquals("1 true", done[0]);
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("jsBridge.onShareDone(true,1)"));
        assertTrue(entry.isFinishing());
    }

    @Test
    public void weChatLoginAndPayAnswerWithoutAnAppIdOrWeChatAndPassOnTheResponse() throws Exception {
        final WebActivity activity = startHome("{\"url\":\"" + HOME + "\"}");
        final List<String> answers = new ArrayList<>();
        WeChatHelper.WxAuthListener listener = new WeChatHelper.WxAuthListener() {
            @Override
            public void onAuthResult(int error, String message) {
                answers.add(error + " " + message);
            }
        };
        // No ids are served, so the auth request answers at once with error 100 and "No
        // Configuration".
        WeChatHelper.sendAuthRequest(activity, listener);
        assertEquals("100 No Configuration", answers.get(0));

        // Ids are now served, but no WeChat package is installed, so pay answers 100 with the
        // not-installed text. The first activity is still used as the context.
        startHome("{" + IDS + "\"url\":\"" + HOME + "\"}");
        WeChatHelper.sendPayRequest("wx123", "p", "pre", "n", "Sign=WXPay", "1", "s", activity, listener);
        assertEquals("100 " + activity.getString(R.string.wx_not_install), answers.get(1));

        // Registering a package named com.tencent.mm makes WeChat count as installed, so this auth
        // request is sent and then waits for a response.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        WeChatHelper.sendAuthRequest(activity, listener);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "code1";
        // A SendAuth response with errCode 0 goes through WXEntryActivity. After idling, the
        // listener gets 0 and the code.
        Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(resp);
        idle();
        assertEquals("0 code1", answers.get(2));
        // The response reaches the listener without the activity sending any broadcast whose
        // action is authRespAction.
        for (Intent sent : shadowOf(activity).getBroadcastIntents()) {
            assertFalse(WeChatHelper.authRespAction.equals(sent.getAction()));
        }
    }

    @Test
    public void thePageBridgeScansAQrCodeAndAnswersOtherCalls() throws Exception {
        // bridge true exposes the ltApp JavaScript interface on the web view. WeChat is not
        // installed at this point.
        WebActivity activity = startHome("{\"url\":\"" + HOME + "\",\"bridge\":true}");
        WebView webView = webView(activity);
        JsBridge bridge = (JsBridge) shadowOf(webView).getJavascriptInterface("ltApp");
        assertFalse(bridge.isWxInstalled());

        // scanQr opens QrActivity for a result with k_needresult set. Answering with k_result
        // hands the text to the page through onQrResult as a quoted string.
        bridge.scanQr();
        idle();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QrActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertTrue(scan.intent.getBooleanExtra("k_needresult", false));
        activity.onActivityResult(scan.requestCode, Activity.RESULT_OK, new Intent().putExtra("k_result", "hello"));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().endsWith("jsBridge.onQrResult(\"hello\")"));

        // With no ids configured, wxLogin reports error 100 and "No Configuration" to the page
        // through onWxLogin.
        bridge.wxLogin();
        idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().endsWith("jsBridge.onWxLogin(100,\"No Configuration\")"));
    }
}
