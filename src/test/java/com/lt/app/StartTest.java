package com.lt.app;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.evvivia.cy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void coldStartOpensTheConfiguredHomeWithTheAppHeaders() throws Exception {
        WebActivity activity = TestServer.startHome("{\"url\":\"https://example.com/home\",\"title\":\"Home\",\"home\":true}");
        WebView webView = (WebView) ((android.view.ViewGroup) activity.findViewById(R.id.swipe_layout)).getChildAt(1);
        assertEquals("https://example.com/home", shadowOf(webView).getLastLoadedUrl());
        assertEquals("1", shadowOf(webView).getLastAdditionalHttpHeaders().get("LT-APP-VER"));
        assertEquals("Home", ((TextView) activity.findViewById(R.id.nav_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_home).getVisibility());
        assertTrue(App.getInstance().isStarted());
    }
}
