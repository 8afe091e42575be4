package com.lt.app.busi;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

public class LoadingPopup {

    /**
     * A spinner in a popup: style 2 a small one, a larger style a large one.
     */
    public static PopupWindow create(Activity activity, int style) {
        ProgressBar progress = new ProgressBar(activity, null,
                style > 2 ? android.R.attr.progressBarStyleLarge : android.R.attr.progressBarStyle);
        return new PopupWindow(progress, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
