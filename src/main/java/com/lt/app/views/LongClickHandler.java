/*
 * Adds a long-press menu for images in the app's web view, with save, copy-URL and QR-scan entries
 * chosen by bits of config.lclk. attach creates a handler only when switch 14 is on and one of
 * those bits is set, and the handler stays alive as the view's long-click listener and as the
 * action sheet listener. A long press on an image opens the sheet with the image URL as its tag,
 * and onOtherButtonClick maps the pressed index back to an action using the same flags. Saving
 * downloads or decodes the bitmap, asks for storage permissions and writes a JPEG to DCIM.
 * Scanning downloads the image, decodes it on a worker thread and opens the result through
 * QrResultHandler.
 */
package com.lt.app.views;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.widget.actionsheet.ActionSheet;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.lt.app.App;
import com.lt.app.AppUtils;
import com.lt.app.BaseActivity;
import com.lt.app.model.AppConfig;
import com.webview.LTWebView;
import com.evvivia.cy.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder;
import lib.permissions.core.PermissionHelper;

public class LongClickHandler implements ActionSheet.ActionSheetListener {

    private final LTWebView webView;
    private final boolean imageEnabled;
    private final boolean qrEnabled;

    private LongClickHandler(LTWebView webView, int lclk) {
        super();
        this.webView = webView;
        // Bit 2 enables save and copy, bit 4 enables QR; e.g. lclk 6 enables both, lclk 4 only QR.
        imageEnabled = (lclk & 2) == 2;
        qrEnabled = (lclk & 4) == 4;
        setupLongClick();
    }

    private void setupLongClick() {
        webView.setLongClickable(true);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only image hit types with a non-empty URL consume the press; anything else
                // returns false so the view keeps its default long-press handling.
                LTWebView.HitTestData result = webView.getLTHitTestResult();
                if (result != null) {
                    // image hit types
                    switch (result.getType()) {
                        case WebView.HitTestResult.IMAGE_TYPE:
                        case WebView.HitTestResult.IMAGE_ANCHOR_TYPE:
                        case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                            String url = result.getExtra();
                            if (!TextUtils.isEmpty(url)) {
                                showMenu(url);
                                return true;
                            }
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Any exception is caught and ignored, so a failed write shows no toast.
     */
    private void saveBitmap(Context context, Bitmap bitmap) {
        try {
            // Named after the current time in milliseconds under the public DCIM folder, and
            // written as JPEG at quality 85.
            File img = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    String.valueOf(System.currentTimeMillis()) + ".jpg");
            OutputStream out = new FileOutputStream(img);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                out.flush();

                // The media scanner broadcast makes the new file appear in galleries.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(img);
                intent.setData(uri);
                context.sendBroadcast(intent);
                Toast.makeText(context, R.string.long_click_save_succ, Toast.LENGTH_SHORT).show();
            } finally {
                out.close();
            }
        } catch (Exception e) {

        }
    }

    private void saveImageWithPermission(final Bitmap bitmap) {
        // A null bitmap, such as from bytes that do not decode, is ignored without a message.
        if (bitmap != null) {
            final String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // Requires the view's context to be a BaseActivity.
            final BaseActivity activity = (BaseActivity) webView.getContext();
            if (!PermissionHelper.hasPermissions(activity, permissions)) {
                // Grant and denial both clear the callback first, so it serves only this request;
                // a grant saves the bitmap held by this closure.
                activity.setPermissionCallback(new BaseActivity.PermissionCallback() {
                    @Override
                    public void onPermissionsGranted(int request, List<String> perms) {
                        super.onPermissionsGranted(request, perms);
                        activity.setPermissionCallback(null);
                        saveBitmap(activity, bitmap);
                    }

                    @Override
                    public void onPermissionsDenied(int request, List<String> perms) {
                        super.onPermissionsDenied(request, perms);
                        activity.setPermissionCallback(null);
                        Toast.makeText(activity, R.string.request_perm_no, Toast.LENGTH_SHORT).show();
                    }
                });
                PermissionHelper.requestPermissions(activity, activity.getString(R.string.request_perm), 1000, permissions);
            } else {
                saveBitmap(activity, bitmap);
            }
        }
    }

    /**
     * The no-argument Handler constructor binds to the looper of the creating thread, here the one
     * running the Ion callback, so handleMessage runs back on that thread.
     */
    private static class QrResultHandler extends Handler {

        private final Context context;
        private final PopupWindow popup;

        QrResultHandler(Context context, PopupWindow popup) {
            super();
            this.context = context;
            this.popup = popup;
        }

        @Override
        public void handleMessage(Message msg) {
            popup.dismiss();
            String result = (String) msg.obj;
            // Empty or null decoder output counts as failure; otherwise the decoded text is
            // URL-encoded and passed as the x parameter of the app's "qr/" URL.
            if (TextUtils.isEmpty(result)) {
                Toast.makeText(context, R.string.long_click_qr_failed, Toast.LENGTH_LONG).show();
            } else {
                try {
                    result= URLEncoder.encode(result, "UTF-8");
                    result = App.getInstance().buildUrl("qr/?x="+result);
                    AppUtils.openWindow(context, result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void attach(LTWebView webView, AppConfig config) {
        if (webView != null && config != null && App.isSwitchOn(14, true) &&
                ((config.lclk & 2) == 2 || (config.lclk & 4) == 4)) {
            new LongClickHandler(webView, config.lclk);
        }
    }

    private void showMenu(String url) {
        BaseActivity context = (BaseActivity) webView.getContext();
        // The order matters because onOtherButtonClick reads indexes from the same flags: with
        // both flags 0 is save, 1 copy and 2 QR; with QR only, 0 is QR.
        List<String> menuList = new ArrayList<>(3);
        if (imageEnabled) {
            menuList.add(App.getStr(R.string.long_click_save));
            menuList.add(App.getStr(R.string.long_click_copy));
        }
        if (qrEnabled) {
            menuList.add(App.getStr(R.string.long_click_qr));
        }
        String[] btn = new String[menuList.size()];
        menuList.toArray(btn);
        ActionSheet.createBuilder(
                context, context.getSupportFragmentManager())
                .setTag(url)
                .setCancelButtonTitle(R.string.cancel)
                .setOtherButtonTitles(btn)
                .setCancelableOnTouchOutside(true)
                .setListener(this)
                .show();
    }



    @Override
    public void onOtherButtonClick(ActionSheet actionSheet, final int buttonIndex) {
        final Context context = webView.getContext();
        if (buttonIndex == 0 && imageEnabled) {
            // Inline data URL: the payload after "base64," is decoded locally, e.g.
            // "data:image/png;base64,XYZ" gives idx 15 and decodes from index 22. Data URLs
            // without that marker are skipped, and decode errors are swallowed.
            if (actionSheet.getTag().startsWith("data:")) {
                int idx = actionSheet.getTag().indexOf("base64,");
                if (idx > 0) {
                    try {
                        byte[] bytes = Base64.decode(actionSheet.getTag().substring(idx + 7), Base64.DEFAULT);
                        saveImageWithPermission(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                    } catch (Exception e) {

                    }
                }
            } else {
                // Remote image: a loading popup covers the download and is dismissed in the
                // callback on success and failure alike.
                final PopupWindow popup = AppUtils.showLoading(webView.getView());
                Ion.with(context).load(actionSheet.getTag()).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap ret) {
                        if (e == null && ret != null) {
                            saveImageWithPermission(ret);
                        } else {
                            Toast.makeText(context, R.string.long_click_down_failed, Toast.LENGTH_LONG).show();
                        }
                        popup.dismiss();
                    }
                });
            }
        } else if ((buttonIndex == 0 && !imageEnabled && qrEnabled) || buttonIndex == 2) {
            final PopupWindow window = AppUtils.showLoading(webView.getView());
            Ion.with(context).load(actionSheet.getTag()).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                @Override
                public void onCompleted(Exception e, final Bitmap bitmap) {
                    if (e == null && bitmap != null) {
                        final Handler handler = new QrResultHandler(context, window);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Decoding runs on its own thread; the handler then dismisses the
                                // popup and opens or reports the result.
                                String result = QRCodeDecoder.syncDecodeQRCode(bitmap);
                                handler.obtainMessage(0, result).sendToTarget();
                            }
                        }).start();
                    } else {
                        window.dismiss();
                        Toast.makeText(context, R.string.long_click_down_failed, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else if (buttonIndex == 1) {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                ClipData data = ClipData.newPlainText("imageUrl", actionSheet.getTag());
                cm.setPrimaryClip(data);
                Toast.makeText(context, R.string.long_click_copy_succ, Toast.LENGTH_LONG).show();
            }
        } else {
            // Any other index is only logged.
            Log.d("DDDD %s", actionSheet.getTag());
        }
    }

    @Override
    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }
}
