/*
 * Scans QR codes with the camera and, depending on the k_needresult extra, either opens a page
 * built from the result or returns the raw text to the caller. Camera and storage permissions are
 * checked on each start, and once they are granted the camera and spotting start. Stopping the
 * activity stops the camera, and any decoded result finishes it.
 */
package com.lt.app;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.Toast;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.evvivia.cy.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import lib.permissions.core.OnPermissionGranted;
import lib.permissions.core.PermissionHelper;

/**
 * 扫码
 */
public class QrActivity extends BaseActivity implements PermissionHelper.PermissionCallbacks, QRCodeView.Delegate{
    private QRCodeView zxingView;
    private boolean needResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        // Read once when the activity is created; false, the default, makes a scan open a page
        // instead of returning a result.
        needResult = getIntent().getBooleanExtra("k_needresult", false);
        zxingView = findViewById(R.id.zxingview);
        zxingView.setDelegate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start because onStop stops the camera. Each start either asks again
        // or starts the camera and the scan again.
        requestCameraPermission();
    }

    @Override
    protected void onDestroy() {
        zxingView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        zxingView.stopCamera();
        super.onStop();
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Toast.makeText(this,getString(R.string.qr_error, App.getInstance().getAppName()), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        if (!needResult) {
            try {
                vibrate();
                // The text is URL-encoded as UTF-8 before it goes into the x query parameter, so
                // characters such as & or ? in the result do not split the query.
                String url = URLEncoder.encode(result, "UTF-8");
                AppUtils.openWindow(this, App.getInstance().buildUrl("qr/?x=" + url));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            // The caller reads the decoded text from the k_result extra.
            Intent i = new Intent();
            i.putExtra("k_result", result);
            setResult(RESULT_OK, i);
        }
        finish();
    }

    /**
     * Unlike the base class, this passes nothing to super or to a PermissionCallback, and results
     * go straight to PermissionHelper, which then calls onPermissionsGranted or
     * onPermissionsDenied here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        zxingView.startCamera();
        zxingView.startSpotAndShowRect();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        PermissionHelper.showSettingsDialog(this, getString(R.string.rationale_ask_again),
                R.string.setting, R.string.cancel,  perms);
    }

    private void vibrate(){
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }
    /**
     * The request code 1 passed below matches the value in this annotation.
     */
    @OnPermissionGranted(value = 1)
    private void requestCameraPermission() {
        String[] perms = {Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if(!PermissionHelper.hasPermissions(this, perms)) {
            PermissionHelper.requestPermissions(this, getString(R.string.ask), 1, perms);
        }else{
            zxingView.startCamera();
            zxingView.startSpotAndShowRect();
        }
    }
}
