/*
 * Tests the navigation bar and the tab bar built from the config: colors, visibility, title, back
 * and home buttons, action buttons, the menu, and how tab-bar links reach the main view. Each test
 * starts the home window with startHome, then finds views by id and clicks them as a user would.
 * The page rules under "page" and "pages" decide the buttons and menu for the current URL.
 */
package com.lt.app;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvivia.cy.R;
import com.lt.app.views.LTTabView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static com.lt.app.StartTest.HOME;
import static com.lt.app.StartTest.assertWindow;
import static com.lt.app.TestServer.startHome;
import static com.lt.app.TestServer.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavTest {

    @Test
    public void theHomeBarIsStyledByTheConfigAndOffersHomeAndQr() throws Exception {
        WebActivity activity = startHome("{\"url\":\"" + HOME + "\",\"title\":\"Shop\",\"qr\":true,\"home\":true,"
                + "\"cbg\":\"#FF0000\",\"cft\":\"#00FF00\",\"csb\":\"#0000FF\"}");
        // cbg, cft and csb set the bar background, the title color and the status-bar color; hex
        // values without alpha come back fully opaque, so #FF0000 reads as 0xFFFF0000.
        View bar = activity.findViewById(R.id.navigationBar);
        TextView title = (TextView) activity.findViewById(R.id.nav_title);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The elevation equals the density, that is, 1dp.
        assertEquals(activity.getResources().getDisplayMetrics().density, bar.getElevation(), 0.01);
        assertEquals(0xFFFF0000, ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals("Shop", title.getText().toString());
        assertEquals(0xFF00FF00, title.getCurrentTextColor());
        assertEquals(0xFF0000FF, activity.getWindow().getStatusBarColor());

        activity.findViewById(R.id.nav_qr).performClick();
        assertEquals(QrActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        WebView webView = webView(activity);
        webView.loadUrl("https://example.com/elsewhere");
        // After the page has moved elsewhere, the home button loads the configured URL again.
        activity.findViewById(R.id.nav_home).performClick();
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void theBarIsHiddenWhenTheConfigOrThePageUrlSaysSo() throws Exception {
        // Either "nav": false in the config or lt_nav=0 in the start URL hides the bar.
        WebActivity activity = startHome("{\"url\":\"" + HOME + "\",\"nav\":false}");
        assertEquals(View.GONE, activity.findViewById(R.id.navigationBar).getVisibility());
        activity = startHome("{\"url\":\"" + HOME + "?lt_nav=0\"}");
        assertEquals(View.GONE, activity.findViewById(R.id.navigationBar).getVisibility());
    }

    @Test
    public void otherWindowsShowTheirPageTitleAndABackButtonThatClosesThem() throws Exception {
        // The home window is started first, then a second window from an ACTION_VIEW intent; the
        // second one loads its intent URL, hides the home button and goes fullscreen from "fs".
        startHome("{\"url\":\"" + HOME + "\",\"home\":true,\"fs\":true,\"page\":{\"showTitle\":true}}");
        WebActivity window = Robolectric.buildActivity(WebActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/item"))).setup().get();
        WebView webView = webView(window);
        assertEquals("https://example.com/item", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, window.findViewById(R.id.nav_home).getVisibility());
        assertTrue((window.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Item page");
        // A title equal to the page URL does not replace the title already received.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "https://example.com/item");
        assertEquals("Item page", ((TextView) window.findViewById(R.id.nav_title)).getText().toString());

        // In this window the back button finishes the activity.
        window.findViewById(R.id.nav_back).performClick();
        assertTrue(window.isFinishing());
    }

    @Test
    public void pageActionsGetButtonsAndAMenuThatOpenThem() throws Exception {
        // A 20x10 PNG for the left button, so its aspect ratio is 2.
        File icon = File.createTempFile("icon", ".png");
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", icon);
        // A default page rule with share, a left button and two actions, plus a rule for URLs
        // matching /deals with one action of its own.
        final WebActivity activity = startHome("{\"url\":\"" + HOME + "\",\"page\":{\"share\":true,"
                + "\"left\":{\"icon\":\"" + Uri.fromFile(icon) + "\",\"url\":\"https://example.com/left\"},"
                + "\"actions\":[{\"title\":\"Run\",\"url\":\"javascript:run()\"},{\"title\":\"Open\",\"url\":\"https://example.com/open\"}]},"
                + "\"pages\":[{\"match\":\"/deals\",\"actions\":[{\"title\":\"Deal\",\"url\":\"https://example.com/deal\"}]}]}");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_share).getVisibility());

        activity.findViewById(R.id.nav_more).performClick();
        Menu menu = activity.actionMenu.getMenu();
        assertEquals("Run", menu.getItem(0).getTitle().toString());
        // Item 0's javascript: URL runs in the view without its prefix; item 1's https URL opens a
        // window.
        menu.performIdentifierAction(0, 0);
        assertEquals("run()", shadowOf((WebView) webView(activity)).getLastEvaluatedJavascript());
        menu.performIdentifierAction(1, 0);
        assertWindow(activity, "https://example.com/open");

        WebView webView = webView(activity);
        // Loading a /deals URL in place switches the rule: the menu now holds only Deal, so the
        // default actions are not merged in.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/deals?lt_target=self");
        activity.findViewById(R.id.nav_more).performClick();
        menu = activity.actionMenu.getMenu();
        assertEquals(1, menu.size());
        assertEquals("Deal", menu.getItem(0).getTitle().toString());
        menu.performIdentifierAction(0, 0);
        assertWindow(activity, "https://example.com/deal");

        final View left = activity.findViewById(R.id.nav_leftbtn);
        // The left button becomes visible later than the page, hence the wait.
        TestServer.await(() -> left.getVisibility() == View.VISIBLE);
        float density = activity.getResources().getDisplayMetrics().density;
        // The expected width is 44dp times the icon's 2:1 ratio, which is 88dp in pixels.
        assertEquals((int) (44 * density * 2), left.getLayoutParams().width);
        left.performClick();
        assertWindow(activity, "https://example.com/left");
    }

    @Test
    public void theTabBarSitsBelowTheContentAndRoutesItsLinks() throws Exception {
        // "tab" is the HTML for the tab bar and "tabh" its height in dp.
        WebActivity activity = startHome("{\"url\":\"" + HOME + "\",\"tab\":\"<a href='/t'>T</a>\",\"tabh\":60}");
        LTTabView tab = (LTTabView) activity.findViewById(R.id.tab);
        assertEquals((int) (60 * activity.getResources().getDisplayMetrics().density), tab.getLayoutParams().height);
        RelativeLayout.LayoutParams content = (RelativeLayout.LayoutParams) activity.findViewById(R.id.content).getLayoutParams();
        // The content is laid out above the tab bar.
        assertEquals(R.id.tab, content.getRules()[RelativeLayout.ABOVE]);
        assertEquals("<a href='/t'>T</a>", shadowOf(tab).getLastLoadData().data);

        WebView main = webView(activity);
        // Links clicked in the tab bar act on the main view: an https URL loads there, a js: URL
        // runs its script there, and tel: goes to another app.
        shadowOf(tab).getWebViewClient().shouldOverrideUrlLoading(tab, "https://example.com/tab2");
        assertEquals("https://example.com/tab2", shadowOf(main).getLastLoadedUrl());
        shadowOf(tab).getWebViewClient().shouldOverrideUrlLoading(tab, "js:go()");
        assertEquals("go()", shadowOf(main).getLastEvaluatedJavascript());
        shadowOf(tab).getWebViewClient().shouldOverrideUrlLoading(tab, "tel:10086");
        assertEquals(Uri.parse("tel:10086"), shadowOf(activity).getNextStartedActivity().getData());
    }
}
