/*
 * Keeps one config server per JVM. serve starts it on ConfigServer.PORT over a temp file and
 * rewrites that file on every call, so later startHome calls change the config without a restart.
 * startHome resets ShareManager's singleton, builds a WebActivity through its lifecycle, and waits
 * for either the swipe layout or an alert. await polls a condition while advancing the main
 * looper, and idle runs whatever is already queued on it.
 */
package com.lt.app;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.evvivia.cy.R;
import com.lt.app.busi.ShareManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import server.ConfigServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stand-in config server on the port the app's setting names, and starts the app on it.
 */
public final class TestServer {
    /**
     * Null before the first serve and after stop, and non-null while the port is bound.
     */
    private static HttpServer server;
    private static Path file;

    public static void serve(String json) throws Exception {
        if (server == null) {
            // A new temp file is created whenever the server is started, including after a stop.
            file = Files.createTempFile("config", ".json");
            server = ConfigServer.start(file, ConfigServer.PORT);
        }
        // Written on every call, so the app's next config fetch reads this JSON.
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
    }

    public static void stop() {
        if (server != null) {
            server.stop(0);
            // Cleared so the next serve starts a new server.
            server = null;
        }
    }

    /**
     * Launches the home window as Android does and waits until it shows the site or an alert.
     */
    public static WebActivity startHome(String json) throws Exception {
        serve(json);
        // The singleton is reset by reflection so each start builds a fresh ShareManager instead
        // of reusing the previous test's.
        Field share = ShareManager.class.getDeclaredField("sInstance");
        share.setAccessible(true);
        share.set(null, null);
        final WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Either the web layout was built, or an alert for a refused config or a network
                // error appeared.
                return activity.findViewById(R.id.swipe_layout) != null || ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        return activity;
    }

    /**
     * The web view a window shows.
     */
    public static <T> T webView(Activity activity) {
        ViewGroup swipe = (ViewGroup) activity.findViewById(R.id.swipe_layout);
        // The unchecked cast is to whatever type the caller assigns it to. This fails with a
        // NullPointerException when the window has no swipe layout, as after a refused start.
        return (T) swipe.getChildAt(swipe.getChildCount() - 1);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        // Up to 400 tries, each sleeping 25 ms so background threads such as the HTTP fetch can
        // progress, then advancing the looper 25 ms: about ten seconds in all. If the condition
        // never holds it returns without failing, and the caller's assertions report it.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
        }
        // Runs anything posted by the step that satisfied the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
