/*
 * Robolectric tests for the update offer and for downloading and installing the APK. Each test
 * runs a local HTTP server whose /app.apk path records the request's Cookie header and returns a
 * small body. startHome serves a config whose ver entry gives a version code, a message and this
 * APK URL. offer advances the looper eight seconds and returns the latest dialog. download accepts
 * the offer, makes the package manager read the saved file as an APK with a chosen package and
 * signature, and waits for the progress dialog to close or show the failure text.
 */
package com.lt.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evvivia.cy.R;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import static com.lt.app.TestServer.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private HttpServer apkServer;
    /**
     * Cookie header of the last APK request, or null until one arrives.
     */
    private String cookie;
    private File apk;
    /**
     * Static so the downloader service is created once and its binder reused by every test.
     */
    private static IBinder downloadService;

    @Before
    public void serveApk() throws Exception {
        // Port 0 lets the system pick a free port, which offer reads back.
        apkServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        apkServer.createContext("/app.apk", exchange -> {
            cookie = exchange.getRequestHeaders().getFirst("Cookie");
            byte[] body = "apk".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        apkServer.start();
        // Where the update is expected to be saved. The install intent and the deletion checks
        // both refer to this file.
        apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "lt.ver.apk");
        // The download service runs once, as in its own process, and is bound as Android binds it.
        if (downloadService == null) {
            downloadService = Robolectric.setupService(FileDownloadService.SeparateProcessService.class).onBind(new Intent());
        }
        // Registered for each test, because the application and its shadow are new per test while
        // the binder persists.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FileDownloadService.SeparateProcessService.class), downloadService);
    }

    @After
    public void stopApk() {
        apkServer.stop(0);
    }

    private android.app.Dialog offer(int code, String path) throws Exception {
        // Paths other than /app.apk have no context on the server, which answers them with 404.
        String url = "http://127.0.0.1:" + apkServer.getAddress().getPort() + path;
        // code is the offered version code: 2 gets an offer and 1 does not, as the first test
        // shows.
        startHome("{\"url\":\"https://example.com/\",\"ver\":{\"code\":" + code + ",\"msg\":\"Faster pages\",\"apk\":\"" + url + "\"}}");
        // The cookie is set before the offer, and a successful download must send it.
        CookieManager.getInstance().setCookie(url, "sid=7");
        // The offer appears eight seconds after start, so the looper is advanced that far.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Offers the update, lets the downloaded file be read as an APK of the given package and signature,
     * and takes it; returns the progress dialog once it is done.
     */
    private MaterialDialog download(String path, String packageName, String signature) throws Exception {
        MaterialDialog dialog = (MaterialDialog) offer(2, path);
        // Gives the app's own package a signature that the downloaded archive's signature can be
        // compared with.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.evvivia.cy").signatures = new Signature[]{new Signature("0102")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signatures = new Signature[]{new Signature(signature)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        // Accepting the offer replaces it with a progress dialog, which is picked up as the latest
        // dialog.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        final MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        final String fail = RuntimeEnvironment.getApplication().getString(R.string.down_fail);
        // Finished when the progress dialog closes on success or shows down_fail on failure.
        TestServer.await(() -> !progress.isShowing() || fail.equals(progress.getContentView().getText().toString()));
        return progress;
    }

    @Test
    public void aNewerVersionIsOfferedEightSecondsAfterStartAndTheSameIsNot() throws Exception {
        // Version 2 shows the msg text and the update-now button. After dismissal, version 1
        // leaves no MaterialDialog as the latest dialog.
        MaterialDialog dialog = (MaterialDialog) offer(2, "/app.apk");
        assertEquals("Faster pages", dialog.getContentView().getText().toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_now),
                dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        dialog.dismiss();
        assertFalse(offer(1, "/app.apk") instanceof MaterialDialog);
    }

    @Test
    public void anApkSignedLikeTheAppIsDownloadedWithThePageCookiesAndInstalled() throws Exception {
        // With a matching package and signature, the dialog closes, the request carried the page
        // cookie, and a VIEW intent with the APK MIME type points at the saved file.
        assertFalse(download("/app.apk", "com.evvivia.cy", "0102").isShowing());
        assertEquals("sid=7", cookie);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
    }

    @Test
    public void anApkOfAnotherSignerOrPackageIsDeletedAndAFailedDownloadIsTold() throws Exception {
        String fail = RuntimeEnvironment.getApplication().getString(R.string.down_fail);
        // A different signature or a different package deletes the file and shows down_fail. A 404
        // download also shows down_fail, and no install is ever started.
        assertEquals(fail, download("/app.apk", "com.evvivia.cy", "0a0b").getContentView().getText().toString());
        assertFalse(apk.exists());
        assertEquals(fail, download("/app.apk", "com.other", "0102").getContentView().getText().toString());
        assertFalse(apk.exists());
        assertEquals(fail, download("/missing.apk", "com.evvivia.cy", "0102").getContentView().getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
