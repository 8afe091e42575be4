/*
 * Opens the URI carried by the launching intent through AppUtils, then finishes at once without
 * showing a view.
 */
package com.lt.app;

import android.os.Bundle;

/**
 * 跳转页面
 */

public class JumpActivity extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.openUri(this,getIntent().getData());
        finish();
    }
}
