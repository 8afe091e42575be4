/*
 * Offers an in-app update when the configured version code is higher than the installed one. On
 * confirmation it downloads the APK into the public Downloads folder with a progress dialog in
 * kilobytes. It checks that the archive has the app's package name and the same signature set as
 * the installed app. Only then does it start the system installer; otherwise it deletes the file
 * and shows a failure message.
 */
package com.lt.app.busi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.lt.app.App;
import com.lt.app.model.AppConfig;
import com.evvivia.cy.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateChecker {

    public static void checkUpdate(final Context context) {
        final AppConfig config = App.getConfig();
        // No prompt is shown without a config or version entry. For example, installed code 12
        // with configured code 12 does nothing, while 13 shows the dialog.
        if (config == null || config.ver == null || config.ver.code <= App.getInstance().getVersionCode()) {
            return;
        }

        // The dialog is not cancelable, so the user must pick later or now.
        new MaterialDialog.Builder(context)
                .title(R.string.newUpdateAvailable)
                .content(config.ver.msg)
                .cancelable(false)
                .negativeText(R.string.update_later)
                .positiveText(R.string.update_now)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        downloadApk(context, config.ver.apk);
                    }
                })
                .show();
    }

    private static void downloadApk(final Context context, String url) {
        final BaseDownloadTask task = FileDownloader.getImpl().create(url);
        // The progress dialog cannot be dismissed by the user; the cancel button only pauses the
        // task.
        final MaterialDialog progress = new MaterialDialog.Builder(context).title(R.string.newUpdateAvailable)
                .content(R.string.downloading)
                .progress(false, 0, true)
                .cancelable(false)
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        task.pause();
                    }
                }).show();

        // The file name is fixed, so each download replaces the previous update file.
        final String apkFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath() + File.separatorChar + "lt.ver.apk";
        // The path is a file, not a directory. The listener is called back at most 300 times with
        // a speed interval of 400 ms, and an existing file is downloaded again instead of reused.
        task.setPath(apkFile, false).setCallbackProgressTimes(300).setMinIntervalUpdateSpeed(400).setForceReDownload(true);
        task.addHeader("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.0.2) Version/4.0 Mobile Safari/534.30").setListener(new FileDownloadListener() {

            @Override
            protected void completed(BaseDownloadTask downloadTask) {
                // A file that fails the signature check is removed and the dialog stays open
                // showing the failure.
                if (!isSignedLikeApp(context, apkFile)) {
                    new File(apkFile).delete();
                    progress.setContent(R.string.down_fail);
                    return;
                }
                progress.dismiss();
                installApk(context, apkFile);
            }

            @Override
            protected void progress(BaseDownloadTask downloadTask, int soFarBytes, int totalBytes) {
                // Byte counts become kilobytes by integer division, matching the maximum set in
                // connected(); 2,560,000 bytes shows as 2500.
                progress.setProgress(soFarBytes / 1024);
            }

            @Override
            protected void error(BaseDownloadTask downloadTask, Throwable e) {
                progress.setContent(R.string.down_fail);
            }

            @Override
            protected void warn(BaseDownloadTask downloadTask) {
            }

            @Override
            protected void connected(BaseDownloadTask downloadTask, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                progress.setMaxProgress(totalBytes / 1024);
            }

            @Override
            protected void paused(BaseDownloadTask downloadTask, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void blockComplete(BaseDownloadTask downloadTask) {
            }

            @Override
            protected void pending(BaseDownloadTask downloadTask, int soFarBytes, int totalBytes) {
            }
        });

        // Sends the WebView's cookies for the APK URL so the download carries the same session;
        // headers must be added before start().
        String cookie = CookieManager.getInstance().getCookie(url);
        if (!TextUtils.isEmpty(cookie)) {
            task.addHeader("Cookie", cookie);
        }
        task.start();
    }

    private static boolean isSignedLikeApp(Context context, String apkFile) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile, PackageManager.GET_SIGNATURES);
        // Rejects an archive that cannot be parsed, names another package or has no signatures.
        if (archive == null || !context.getPackageName().equals(archive.packageName)
                || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Set comparison ignores order but needs every certificate to match, so an archive
            // with an extra signer fails.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void installApk(Context context, String apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because the context passed in may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(apkFile)),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
