/*
 * Robolectric tests that drive the app's two web engines through their platform clients and check
 * how the app answers. Each test starts the home window from a JSON config with startHome and
 * takes its view with webView. It then calls the WebViewClient or WebChromeClient the app
 * installed, as a page would, and asserts on started activities, dialogs, loaded URLs and
 * evaluated scripts through the shadows.
 */
package com.lt.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.SystemWebView;
import com.TencentWebView;
import com.evvivia.cy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowWebView;

import static com.lt.app.StartTest.HOME;
import static com.lt.app.StartTest.assertWindow;
import static com.lt.app.TestServer.idle;
import static com.lt.app.TestServer.startHome;
import static com.lt.app.TestServer.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /**
     * With "x5" set, the home view is the x5 wrapper, and its engine view is read as the wrapper's
     * first child; the loads, settings and listeners these assertions read are found there.
     */
    @Test
    public void theX5EngineRunsTheSameJobsAsThePlatformOne() throws Exception {
        WebActivity activity = startHome("{\"url\":\"" + HOME + "\",\"x5\":true,\"uaExt\":\"-x\"}");
        TencentWebView x5 = webView(activity);
        WebView inner = (WebView) ((ViewGroup) x5).getChildAt(0);
        assertEquals(HOME, shadowOf(inner).getLastLoadedUrl());
        assertTrue(inner.getSettings().getJavaScriptEnabled());
        // The "uaExt" value is appended after the app's own token, so the agent ends in "
        // LT-APP/11-x".
        assertTrue(inner.getSettings().getUserAgentString().endsWith(" LT-APP/11-x"));

        x5.runScript("javascript:go()");
        assertEquals("go()", shadowOf(inner).getLastEvaluatedJavascript());

        shadowOf(inner).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://example.com/i.png"));
        assertEquals(WebView.HitTestResult.IMAGE_TYPE, x5.getLTHitTestResult().getType());
        assertEquals("https://example.com/i.png", x5.getLTHitTestResult().getExtra());

        // A scroll to y 40 reaches the app through the scroll listener and disables the swipe
        // layout.
        inner.scrollTo(0, 40);
        assertFalse(activity.findViewById(R.id.swipe_layout).isEnabled());

        // A page download goes to another app as an ACTION_VIEW intent that carries the file URL.
        shadowOf(inner).getDownloadListener().onDownloadStart("https://example.com/f.zip", "ua", "", "application/zip", 10);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("https://example.com/f.zip"), download.getData());

        // The lt_target=blank query makes the client take the URL and open it in a new window.
        assertTrue(shadowOf(inner).getWebViewClient().shouldOverrideUrlLoading(inner, "https://example.com/a?lt_target=blank"));
        assertWindow(activity, "https://example.com/a?lt_target=blank");
    }

    @Test
    public void thePlatformEngineTakesTheConfiguredUserAgentAndStripsJavascriptPrefixes() throws Exception {
        // "ua" replaces the whole agent string, unlike "uaExt" above.
        WebActivity activity = startHome("{\"url\":\"" + HOME + "\",\"ua\":\"MyAgent/1\"}");
        SystemWebView webView = webView(activity);
        assertEquals("MyAgent/1", webView.getSettings().getUserAgentString());
        webView.runScript("javascript:a()");
        assertEquals("a()", shadowOf(webView).getLastEvaluatedJavascript());
        webView.runScript("b()");
        assertEquals("b()", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void pageAlertsAndConfirmsAnswerThePage() throws Exception {
        WebActivity activity = startHome("{\"url\":\"" + HOME + "\"}");
        WebView webView = webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // An array, so the anonymous receiver can record the answer the page would get.
        final boolean[] answer = new boolean[1];
        JsResult alert = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                answer[0] = result.getResult();
            }
        });
        assertTrue(chrome.onJsAlert(webView, HOME, "hello", alert));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hello", shadowOf(dialog).getMessage().toString());
        // The positive button completes the result with true; idle runs the queued main-looper
        // work before the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(answer[0]);

        // Built with no receiver; the cancel is read from the Robolectric shadow instead.
        JsResult confirm = new JsResult(null);
        assertTrue(chrome.onJsConfirm(webView, HOME, "sure?", confirm));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(((ShadowJsResult) Shadow.extract(confirm)).wasCancelled());
    }

    @Test
    public void newWindowsOpenAsWindowsOrInPlaceAndCloseTheActivity() throws Exception {
        WebActivity activity = startHome("{\"url\":\"" + HOME + "\"}");
        WebView created = createWindow(activity);
        // Under the default config, the popup's first URL opens a new window.
        shadowOf(created).getWebViewClient().shouldOverrideUrlLoading(created, "https://example.com/popup");
        assertWindow(activity, "https://example.com/popup");

        // With "sw" mapping "1" to false, the popup URL loads in the current view and no activity
        // starts.
        activity = startHome("{\"url\":\"" + HOME + "\",\"sw\":{\"1\":false}}");
        created = createWindow(activity);
        shadowOf(created).getWebViewClient().shouldOverrideUrlLoading(created, "https://example.com/popup");
        assertEquals("https://example.com/popup", shadowOf((WebView) webView(activity)).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A page that closes its window finishes the activity.
        shadowOf((WebView) webView(activity)).getWebChromeClient().onCloseWindow(webView(activity));
        assertTrue(activity.isFinishing());
    }

    /**
     * Plays the platform's window-creation handshake: it puts a WebViewTransport in a message on
     * the main looper, and onCreateWindow must accept it. After idle delivers the message, the
     * transport holds the view the app supplied for the popup.
     */
    private static WebView createWindow(WebActivity activity) {
        WebView webView = webView(activity);
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, msg));
        idle();
        return transport.getWebView();
    }

    @Test
    public void aLocationRequestAsksForThePermissionsThenAnswersThePage() throws Exception {
        WebActivity activity = startHome("{\"url\":\"" + HOME + "\"}");
        WebView webView = webView(activity);
        final String[] allowed = new String[1];
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        allowed[0] = origin + " " + allow;
                    }
                });
        // The prompt first asks for location permission with request code 10 and leaves the page
        // unanswered until the result arrives.
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(allowed[0]);
        String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Granted on the shadow application too, so a permission check made while the result is
        // handled also passes; 0 is PERMISSION_GRANTED.
        shadowOf(activity.getApplication()).grantPermissions(perms);
        activity.onRequestPermissionsResult(10, perms, new int[]{0, 0});
        assertEquals("https://example.com true", allowed[0]);
    }

    @Test
    public void otherSchemesGoToOtherAppsUnlessIgnoredOrTaken() throws Exception {
        WebActivity activity = startHome("{\"url\":\"" + HOME + "\",\"igs\":\"^weixin$\"}");
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
        Intent parsed = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("zxing://scan/"), parsed.getData());
        assertTrue(parsed.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(parsed.getComponent());

        // A tel: URL is started as it is, for another app to handle.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        assertEquals(Uri.parse("tel:10086"), shadowOf(activity).getNextStartedActivity().getData());

        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://dl/chat"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "yy://__QUEUE_MESSAGE__/"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://mclient.alipay.com/cashier?order=1"));
        // The pause and the idle run give any delayed start a chance to appear before the check
        // that none happened.
        Thread.sleep(200);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
    }
}
