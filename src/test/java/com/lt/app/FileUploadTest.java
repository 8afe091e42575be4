/*
 * Tests the page file chooser. The app first shows a sheet, then asks for the permissions the
 * chosen route needs, then starts a picker or camera activity, and answers the page's callback
 * from onActivityResult. The shared callback appends each answer to results, so results.get(n) is
 * the nth answer within one test. JUnit builds a new instance for each test, so the list starts
 * empty every time.
 */
package com.lt.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.evvivia.cy.R;
import com.webview.ChromeClientListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static com.lt.app.QrTest.STORAGE;
import static com.lt.app.QrTest.choose;
import static com.lt.app.StartTest.HOME;
import static com.lt.app.TestServer.idle;
import static com.lt.app.TestServer.startHome;
import static com.lt.app.TestServer.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {
    /**
     * Three permissions, so the granted result below passes three zeros.
     */
    static final String[] CAMERA = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    final List<Uri[]> results = new ArrayList<>();
    final ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
        @Override
        public void onReceiveValue(Uri[] value) {
            results.add(value);
        }
    };

    /** Opens a page's file chooser in the home window. */
    WebActivity chooser() throws Exception {
        // onShowFileChooser is called with null params, and the app must still accept it by
        // returning true.
        WebActivity activity = startHome("{\"url\":\"" + HOME + "\"}");
        WebView webView = webView(activity);
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));
        return activity;
    }

    @Test
    public void choosingAsksForStorageThenReturnsThePickedFile() throws Exception {
        WebActivity activity = chooser();
        // Item 1 is the file route; it first asks for the storage permissions with code 6001.
        choose(activity, 1);
        assertEquals(6001, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granted on the shadow application too, so a later permission check passes as well as the
        // result array.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(6001, STORAGE, new int[]{0, 0});
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        Uri file = Uri.parse("content://files/1");
        Intent picked = new Intent();
        // Two URIs are picked, yet the page gets only the first, as the array assertion shows.
        picked.setClipData(ClipData.newRawUri("", file));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://files/2")));
        activity.onActivityResult(pick.requestCode, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{file}, results.get(0));

        WebView webView = webView(activity);
        // The legacy openFileChooser is reached by reflection through the chrome client's private
        // listener field.
        Field listener = shadowOf(webView).getWebChromeClient().getClass().getDeclaredField("listener");
        listener.setAccessible(true);
        ((ChromeClientListener) listener.get(shadowOf(webView).getWebChromeClient())).openFileChooser(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                results.add(new Uri[]{value});
            }
        }, "video/*", null);
        // A single accept type passes to the picker intent as it is.
        choose(activity, 1);
        assertEquals("video/*", shadowOf(activity).getNextStartedActivityForResult().intent.getType());

        ((ChromeClientListener) listener.get(shadowOf(webView).getWebChromeClient())).openFileChooser(null, "image/*,video/*", null);
        choose(activity, 1);
        Intent pickBoth = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("*/*", pickBoth.getType());
        assertArrayEquals(new String[]{"image/*", "video/*"}, pickBoth.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }

    @Test
    public void aPhotoIsTakenIntoTheMediaStoreAndScaledDown() throws Exception {
        // A camera app is registered for ACTION_IMAGE_CAPTURE so that the capture intent resolves.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        WebActivity activity = chooser();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Item 0 is the camera route, which asks for camera and storage with code 6000.
        choose(activity, 0);
        assertEquals(6000, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        activity.onRequestPermissionsResult(6000, CAMERA, new int[]{0, 0, 0});

        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // The app passes its own output URI in EXTRA_OUTPUT. The test backs that URI with a
        // 3000x1000 JPEG to read and a stream that catches what the app writes back.
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ByteArrayOutputStream large = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3000, 1000, BufferedImage.TYPE_INT_RGB), "jpg", large);
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(large.toByteArray()));
        ByteArrayOutputStream scaled = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(photo, scaled);

        // With no data intent the answer comes from the output URI, which the app rewrites with a
        // non-empty image and hands to the page.
        activity.onActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        assertTrue(scaled.size() > 0);
        assertArrayEquals(new Uri[]{photo}, results.get(0));
    }

    @Test
    public void cancellingOrRefusingGivesThePageNothing() throws Exception {
        WebActivity activity = chooser();
        // Cancelling the sheet answers the page with null.
        ShareTest.sheet(activity).getDialog().cancel();
        idle();
        assertNull(results.get(0));

        activity = chooser();
        choose(activity, 1);
        // A denial (-1 is PERMISSION_DENIED) gives the page null and shows a toast.
        activity.onRequestPermissionsResult(6001, STORAGE, new int[]{-1, -1});
        assertNull(results.get(1));
        assertEquals(activity.getString(R.string.file_choose_perm_choose_f), ShadowToast.getTextOfLatestToast());

        activity = chooser();
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // checkActivities makes Robolectric refuse an intent that no activity resolves, so
        // starting the picker fails and the app shows its failure toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        choose(activity, 1);
        assertEquals(activity.getString(R.string.file_choose_fail), ShadowToast.getTextOfLatestToast());
    }
}
