/*
 * Tests the image long-press actions and the QR scanner. Codes are made with ZXing's QRCodeWriter
 * and supplied in one of two ways: as a PNG file the app loads from a file URI, or as a camera
 * preview frame fed straight to the scanner view. The BusyCamera shadow makes opening the camera
 * fail. The long-press tests start the home window with an "lclk" value, set the hit test to an
 * image, and pick sheet items through choose.
 */
package com.lt.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.webkit.WebView;

import com.evvivia.cy.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import cn.bingoogolapple.qrcode.zxing.ZXingView;

import static com.lt.app.StartTest.HOME;
import static com.lt.app.StartTest.assertWindow;
import static com.lt.app.TestServer.idle;
import static com.lt.app.TestServer.startHome;
import static com.lt.app.TestServer.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QrTest {
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * The page a scan of "hello & bye" should open: the text is form-encoded into x, with the
     * space as + and & as %26.
     */
    static final String QR_PAGE = "http://127.0.0.1:8790/qr/?x=hello+%26+bye";

    /**
     * A 200x200 bit matrix whose get(x, y) is true for a dark cell.
     */
    static BitMatrix code(String text) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
    }

    static File qrFile(String text) throws Exception {
        BitMatrix matrix = code(text);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // Dark cells become black (0) and the rest white, so the PNG decodes as the same
                // code.
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("qrcode", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /** A 640x480 camera preview frame (NV21) with the code in its middle. */
    static byte[] qrFrame(String text) throws Exception {
        BitMatrix matrix = code(text);
        // NV21 holds a full-size luminance plane followed by a half-size interleaved chroma plane:
        // 640*480*3/2 = 460800 bytes. Only the first 640*480 bytes, the luminance, are drawn on.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // A luminance of 255 gives a white background.
        Arrays.fill(frame, (byte) 255);
        for (int i = 0; i < 200 * 200; i++) {
            if (matrix.get(i % 200, i / 200)) {
                // The offsets 140 and 220 centre the code, as (480-200)/2 and (640-200)/2. Cell i
                // lands at row 140 + i/200 and column 220 + i%200, so i = 201 goes to row 141,
                // column 221.
                frame[(140 + i / 200) * 640 + 220 + i % 200] = 0;
            }
        }
        return frame;
    }

    /** A camera that another app holds: opening it fails. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Every open throws, so the scanner's camera-error path runs.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** Long-presses an image in the home window and returns its menu. */
    static WebActivity longPress(int lclk, String image) throws Exception {
        // "lclk" shapes the actions the sheet offers; the tests only compare the resulting items.
        WebActivity activity = startHome("{\"url\":\"" + HOME + "\",\"lclk\":" + lclk + "}");
        WebView webView = webView(activity);
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        // The app must take the long press, returning true.
        assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
        return activity;
    }

    static void choose(WebActivity activity, int item) {
        shadowOf((android.app.AlertDialog) ShareTest.sheet(activity).getDialog()).clickOnItem(item);
        // idle lets the item's queued work run before the caller asserts.
        idle();
    }

    @Test
    public void longPressingAnImageOffersTheConfiguredActions() throws Exception {
        WebActivity activity = longPress(6, "https://example.com/a.png");
        // The sheet keeps the image URL as its tag; with lclk 4, its first item is the QR action.
        assertEquals(3, ShareTest.sheetItems(activity).size());
        assertEquals("https://example.com/a.png", ShareTest.sheet(activity).getTag());
        activity = longPress(4, "https://example.com/a.png");
        assertEquals(activity.getString(R.string.long_click_qr), ShareTest.sheetItems(activity).get(0));
    }

    @Test
    public void savingAnImageAsksForStorageThenWritesItToDcim() throws Exception {
        String png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";
        WebActivity activity = longPress(2, png);
        choose(activity, 0);
        // Saving asks for storage with code 1000, and a denial shows a toast.
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1000, STORAGE, new int[]{-1, -1});
        assertEquals(activity.getString(R.string.request_perm_no), ShadowToast.getTextOfLatestToast());

        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // DCIM is created first, so exactly one saved file can be counted after the grant.
        dcim.mkdirs();
        activity = longPress(2, png);
        choose(activity, 0);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1000, STORAGE, new int[]{0, 0});
        assertEquals(1, dcim.listFiles().length);
        assertEquals(activity.getString(R.string.long_click_save_succ), ShadowToast.getTextOfLatestToast());
        // A media-scan broadcast follows the save.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void copyingPutsTheImageUrlOnTheClipboard() throws Exception {
        WebActivity activity = longPress(2, "https://example.com/a.png");
        choose(activity, 1);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/a.png", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.long_click_copy_succ), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aQrCodeInAnImageOpensItsPage() throws Exception {
        final WebActivity activity = longPress(4, Uri.fromFile(qrFile("hello & bye")).toString());
        choose(activity, 0);
        // The decode finishes later than the click, hence the wait for a started activity.
        TestServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertWindow(activity, QR_PAGE);

        File white = File.createTempFile("white", ".png");
        // A plain 50x50 image holds no code, so the failure toast appears.
        ImageIO.write(new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB), "png", white);
        final WebActivity blank = longPress(4, Uri.fromFile(white).toString());
        choose(blank, 0);
        TestServer.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(blank.getString(R.string.long_click_qr_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void theScannerAsksForTheCameraAndTellsOfACameraError() throws Exception {
        startHome("{\"url\":\"" + HOME + "\"}");
        // A camera is listed, so the scanner has one to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        QrActivity qr = Robolectric.buildActivity(QrActivity.class).setup().get();
        // The scanner asks for its permissions with code 1, and a denial shows the ask-again
        // rationale dialog.
        assertEquals(1, shadowOf(qr).getLastRequestedPermission().requestCode);
        String[] perms = shadowOf(qr).getLastRequestedPermission().requestedPermissions;
        qr.onRequestPermissionsResult(1, perms, new int[]{-1, -1});
        assertEquals(qr.getString(R.string.rationale_ask_again), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(qr.getApplication()).grantPermissions(perms);
        // Once the permissions are granted, the BusyCamera open throws and the app reports it in a
        // toast.
        qr.onRequestPermissionsResult(1, perms, new int[]{0, 0});
        assertEquals("CY could not open the camera.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScannedCodeOpensItsPageOrGoesBackToTheCaller() throws Exception {
        startHome("{\"url\":\"" + HOME + "\"}");
        // Permissions are granted before the scanner starts, so no prompt gets in the way.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());

        // Camera.open works here because this test sets no BusyCamera shadow; a decoded code
        // vibrates, opens its page in a window and finishes the scanner.
        final QrActivity qr = Robolectric.buildActivity(QrActivity.class).setup().get();
        ((ZXingView) qr.findViewById(R.id.zxingview)).onPreviewFrame(qrFrame("hello & bye"), Camera.open(0));
        TestServer.await(() -> qr.isFinishing());
        assertTrue(shadowOf((Vibrator) qr.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertWindow(qr, QR_PAGE);

        // With k_needresult, the text goes back to the caller in k_result with RESULT_OK, and no
        // activity starts.
        final QrActivity caller = Robolectric.buildActivity(QrActivity.class, new Intent().putExtra("k_needresult", true)).setup().get();
        ((ZXingView) caller.findViewById(R.id.zxingview)).onPreviewFrame(qrFrame("text"), Camera.open(0));
        TestServer.await(() -> caller.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(caller).getResultCode());
        assertEquals("text", shadowOf(caller).getResultIntent().getStringExtra("k_result"));
        assertFalse(shadowOf(caller).getNextStartedActivity() != null);
    }
}
