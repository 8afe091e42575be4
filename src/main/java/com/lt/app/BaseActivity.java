/*
 * Base activity that applies a full-screen theme when the App asks for it, reports resume and
 * pause to StatService, and forwards permission and activity results to one optional listener of
 * each kind. A permission result goes first to the PermissionCallback, then to the framework, then
 * to PermissionHelper. PermissionHelper then calls onPermissionsGranted or onPermissionsDenied
 * here. A denial also shows a dialog that points to the app settings.
 */
package com.lt.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.tencent.stat.StatService;
import com.evvivia.cy.R;

import java.util.List;

import lib.permissions.core.PermissionHelper;

/**
 * Activity基类
 */
public class BaseActivity extends AppCompatActivity implements PermissionHelper.PermissionCallbacks{
    /**
     * Only one listener of each kind is kept, each setter replaces the previous one, and null
     * turns forwarding off.
     */
    private ResultListener resultListener;
    private PermissionCallback permissionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclasses shown call setContentView only after super.onCreate returns, so this
        // theme is in place before their layout is inflated.
        if (App.getInstance().isFullScreen()) {
            setTheme(R.style.AppTheme_FullScreen);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionCallback != null) {
            permissionCallback.onPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void setPermissionCallback(PermissionCallback permissionCallback) {
        this.permissionCallback = permissionCallback;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (permissionCallback != null) {
            permissionCallback.onPermissionsGranted(requestCode, perms);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (permissionCallback != null) {
            permissionCallback.onPermissionsDenied(requestCode, perms);
        }
        // This dialog is shown on every denial, whether or not a callback is set.
        PermissionHelper.showSettingsDialog(this, getString(R.string.request_perm_setting),
                R.string.go_setting, R.string.cancel,  perms);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultListener !=null) {
            resultListener.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every method has an empty body, so a caller overrides only the callbacks it needs.
     */
    public static class PermissionCallback {
        public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
        public void onPermissionsGranted(int requestCode, List<String> perms) {}
        public void onPermissionsDenied(int requestCode, List<String> perms) {}
    }

    public interface ResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
