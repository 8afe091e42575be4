/*
 * Robolectric tests for how the home window starts and behaves: link routing, back handling, deep
 * links, pull to refresh, loading indicators, script injection and load errors. Each test serves a
 * JSON config through TestServer.startHome. It then drives the web view's client callbacks through
 * the view's shadow and checks what was loaded, evaluated or started. HOME is also imported by
 * ShareTest for its configs. assertWindow consumes the next started activity, so a test must call
 * it once per expected window, in the order the windows were opened.
 */
package com.lt.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.evvivia.cy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

import static com.lt.app.TestServer.idle;
import static com.lt.app.TestServer.startHome;
import static com.lt.app.TestServer.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static final String HOME = "https://example.com/";

    @Test
    public void coldStartOpensTheConfiguredHome() throws Exception {
        WebActivity activity = startHome("{\"url\":\"https://example.com/home\",\"title\":\"Home\"}");
        WebView webView = webView(activity);
        assertEquals("https://example.com/home", shadowOf(webView).getLastLoadedUrl());
        // The home load carries the LT-APP-VER header, which the test expects to be 1.
        assertEquals("1", shadowOf(webView).getLastAdditionalHttpHeaders().get("LT-APP-VER"));
        // Once the site shows, the loading fragment is either gone or no longer added.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("loading") == null
                || !activity.getSupportFragmentManager().findFragmentByTag("loading").isAdded());
        assertTrue(App.getInstance().isStarted());
    }

    @Test
    public void aRefusedConfigShowsItsMessageAndClosesWhenDismissed() throws Exception {
        // isOk false refuses the start. The msg text is shown in an alert, and dismissing it
        // finishes the window.
        WebActivity activity = startHome("{\"isOk\":false,\"msg\":\"closed today\"}");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("closed today", shadowOf(alert).getMessage().toString());
        alert.dismiss();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnreachableServerShowsTheNetworkError() throws Exception {
        // The window is built directly rather than through startHome, because startHome would
        // start the server again. The test then polls until the network error alert appears.
        TestServer.stop();
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.network_error), shadowOf(alert).getMessage().toString());
        alert.dismiss();
        idle();
        assertTrue(activity.isFinishing());
        // The loading fragment is removed outright, not just hidden.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("loading"));
    }

    @Test
    public void linksFollowTheFirstMatchingPageRuleAndTheUrlsOwnTarget() throws Exception {
        // Both pages entries match this URL, and the first one wins: /pay goes to the browser and
        // the share button shows, while the second entry's self rule for /pay is ignored. The page
        // entry's blank list sends /news to a new window.
        WebActivity activity = startHome("{\"url\":\"https://example.com/shop/\",\"page\":{\"blank\":[\"/news\"]},"
                + "\"pages\":[{\"match\":\"/shop\",\"browser\":[\"/pay\"],\"share\":true},{\"match\":\"shop\",\"self\":[\"/pay\"]}]}");
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_share).getVisibility());

        // Going to the browser means an implicit VIEW intent with no component set.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/pay"));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertNull(external.getComponent());

        // /news opens a new window through the blank list. lt_target=blank in a URL also forces a
        // new window.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/news"));
        assertWindow(activity, "https://example.com/news");
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/a?lt_target=blank"));
        assertWindow(activity, "https://example.com/a?lt_target=blank");

        // An anchor hit-test result makes the next loads count as tapped links, which open a new
        // window. lt_target=self returns false so the web view loads the URL itself, and nothing
        // is started.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "x"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/tapped"));
        assertWindow(activity, "https://example.com/tapped");
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/tapped?lt_target=self"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // the page shown now matches no rule, so links follow `page`: /pay is no longer the browser's
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/pay"));
        assertWindow(activity, "https://example.com/pay");
    }

    /**
     * Checks that the next started activity is a WebActivity whose data equals the URL, compared
     * as parsed Uri objects.
     */
    static void assertWindow(android.app.Activity activity, String url) {
        Intent window = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), window.getComponent().getClassName());
        assertEquals(Uri.parse(url), window.getData());
    }

    @Test
    public void backGoesBackThenAsksForASecondPressToExit() throws Exception {
        WebActivity activity = startHome("{\"url\":\"" + HOME + "\"}");
        WebView webView = webView(activity);
        // While the web view can go back, a back press goes back in it and does not start exiting.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        // On the first page, one press only shows the exit toast. The second press finishes the
        // window and marks the app not started.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(App.getInstance().isStarted());
    }

    @Test
    public void deepLinksOpenInAWindow() throws Exception {
        Uri link = Uri.parse("https://example.com/open/page");
        Intent view = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        // JumpActivity resolves browsable VIEW intents for these links. It passes the URL on to a
        // new WebActivity and finishes.
        assertEquals(JumpActivity.class.getName(), App.getInstance().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        JumpActivity jump = Robolectric.buildActivity(JumpActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        assertWindow(jump, link.toString());
        assertTrue(jump.isFinishing());

        WebActivity home = startHome("{\"url\":\"" + HOME + "\"}");
        // A home window that is already running forwards a new VIEW intent's URL to a new window
        // in the same way.
        home.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/deep")));
        assertWindow(home, "https://example.com/deep");
    }

    @Test
    public void pullToRefreshClearsTheHomeCacheAndWorksOnlyAtTheTop() throws Exception {
        // cc true makes a refresh clear the web view's cache before reloading.
        WebActivity activity = startHome("{\"url\":\"" + HOME + "\",\"cc\":true}");
        WebView webView = webView(activity);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_layout);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field, so this
        // test depends on that field name in the support library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // Scrolled away from the top, the swipe layout is disabled, and back at the top it is
        // enabled again.
        webView.scrollTo(0, 120);
        assertFalse(swipe.isEnabled());
        webView.scrollTo(0, 0);
        assertTrue(swipe.isEnabled());
    }

    @Test
    public void pullToRefreshIsOffWhenTheConfigOrTheUrlSaysSo() throws Exception {
        // Either npr true in the config or lt_refresh=0 in the home URL turns pull to refresh off.
        WebActivity activity = startHome("{\"url\":\"" + HOME + "\",\"npr\":true}");
        assertFalse(activity.findViewById(R.id.swipe_layout).isEnabled());
        activity = startHome("{\"url\":\"" + HOME + "?lt_refresh=0\"}");
        assertFalse(activity.findViewById(R.id.swipe_layout).isEnabled());
    }

    @Test
    public void theProgressBarShowsOnStartAndFadesAtTheEnd() throws Exception {
        // ls 1 selects the progress bar. It shows when a page starts, and at 100 it holds the full
        // value and has a fade animation set.
        WebActivity activity = startHome("{\"url\":\"" + HOME + "\",\"ls\":1}");
        WebView webView = webView(activity);
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBar);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, HOME, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(100, bar.getProgress());
        assertNotNull(bar.getAnimation());
    }

    @Test
    public void theLoadingPopupShowsOnStartAndHidesPast80() throws Exception {
        // ls 2 selects a popup instead. It shows on page start and is hidden once progress passes
        // 80, here at 81.
        WebActivity activity = startHome("{\"url\":\"" + HOME + "\",\"ls\":2}");
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, HOME, null);
        android.widget.PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 81);
        assertFalse(popup.isShowing());
    }

    @Test
    public void finishedPagesGetTheConfiguredScript() throws Exception {
        // Once a page finishes, page.script leads to a self-running function that adds a script
        // element with that src. The function is guarded by a lookup of the -x-script id.
        WebActivity activity = startHome("{\"url\":\"" + HOME + "\",\"page\":{\"script\":\"https://cdn.example.com/x.js\"}}");
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, HOME);
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("!function(){if(!document.getElementById('-x-script')"));
        assertTrue(script.contains("a.src='https://cdn.example.com/x.js'"));
    }

    @Test
    public void aFailedPageLoadShowsTheErrorPage() throws Exception {
        WebActivity activity = startHome("{\"url\":\"" + HOME + "\"}");
        WebView webView = webView(activity);
        // A reported load error makes the web view load the bundled err.html, with the failed URL
        // after the hash.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "no network", HOME);
        assertEquals("file:///android_asset/err.html#" + HOME, shadowOf(webView).getLastLoadedUrl());
    }
}
