/*
 * Reads a config file, from the config system property or else stubs/config.json, serves it and
 * starts the home window. It then prints the navigation title, the web view's last loaded URL, and
 * whether the navigation bar is shown along with its visible buttons. It asserts nothing, so a run
 * succeeds whatever it prints.
 */
package com.lt.app;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evvivia.cy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: serves stubs/config.json (or -Dconfig=FILE) with the stand-in config
 * server, launches the home window as Android would, and prints what its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        String json = new String(Files.readAllBytes(Paths.get(System.getProperty("config", "stubs/config.json"))), "UTF-8");
        WebActivity activity = TestServer.startHome(json);
        ViewGroup swipe = (ViewGroup) activity.findViewById(R.id.swipe_layout);
        // The web view is the swipe layout's last child, found the same way as in
        // TestServer.webView.
        WebView webView = (WebView) swipe.getChildAt(swipe.getChildCount() - 1);
        System.out.println("title:   " + ((TextView) activity.findViewById(R.id.nav_title)).getText());
        System.out.println("loaded:  " + shadowOf(webView).getLastLoadedUrl());
        StringBuilder buttons = new StringBuilder();
        // Buttons are checked in this order, and each visible one adds a space and its resource
        // entry name to the line.
        int[] ids = {R.id.nav_back, R.id.nav_qr, R.id.nav_leftbtn, R.id.nav_home, R.id.nav_share, R.id.nav_more, R.id.nav_rightbtn};
        for (int id : ids) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                buttons.append(' ').append(activity.getResources().getResourceEntryName(id));
            }
        }
        System.out.println("nav bar: " + (activity.findViewById(R.id.navigationBar).getVisibility() == View.VISIBLE ? "shown," : "hidden,") + buttons);
        // Stopping the server lets a later run in the same JVM start a new one, since serve only
        // creates a server when none is running.
        TestServer.stop();
    }
}
