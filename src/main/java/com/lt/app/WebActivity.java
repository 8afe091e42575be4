/*
 * Hosts the app's whole web UI in one activity: it loads the remote app configuration, builds a
 * web view with a navigation bar and an optional bottom tab bar, and routes link clicks, file
 * uploads and back presses. In onCreate the embedded flag is set. Embedded launches go through
 * loadAppConfig and then initWebView, and other launches call initWebView on the intent URI
 * directly. initWebView parses URL flags, picks a PageConfig, builds the views once, wires one
 * LTWebEventListener into both web clients, then styles the bar and loads the URL. File uploads
 * pass from onFileChooser through an action sheet, permission requests 6000/6001 and activity
 * results 5173/5174 back to the stored callback.
 */
package com.lt.app;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.lt.app.busi.CacheUtils;
import com.lt.app.busi.JsBridge;
import com.lt.app.busi.LoadingPopup;
import com.lt.app.busi.ShareManager;
import com.lt.app.busi.UpdateChecker;
import com.lt.app.busi.UrlParams;
import com.lt.app.model.ActionConfig;
import com.lt.app.model.AppConfig;
import com.lt.app.model.PageConfig;
import com.lt.app.model.PageRule;
import com.lt.app.views.LTChromeClient;
import com.lt.app.views.LTTabView;
import com.lt.app.views.LTWebEventListener;
import com.lt.app.views.LTWebViewClient;
import com.lt.app.views.LongClickHandler;
import com.webview.LTWebView;
import com.webview.ScrollListener;
import com.widget.actionsheet.ActionSheet;
import com.evvivia.cy.R;

import java.io.OutputStream;
import java.util.List;

import lib.permissions.core.PermissionHelper;

public class WebActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set by onFileChooser and cleared after each call, so a later result never reaches a callback
     * the page has already received an answer on.
     */
    private ValueCallback<Uri[]> filePathCallback = null;
    /**
     * Needed before taking a photo; requested with code 6000, whose grant or denial comes back in
     * onPermissionsGranted or onPermissionsDenied.
     */
    private final String[] cameraPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Needed before opening the file picker; requested with code 6001.
     */
    private final String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * MediaStore row created by takePhoto; the camera writes into it, and onActivityResult may
     * rewrite it downscaled before handing it to the page.
     */
    private Uri cameraImageUri = null;
    /**
     * Parked while storage permission is pending, so launchFileChooser(null, null) after the grant
     * can pick up what was asked for; each value is cleared once used.
     */
    private Intent pendingIntent = null;
    private String[] pendingAcceptTypes = null;

    /**
     * Shown while the app configuration loads and dismissed in its callback.
     */
    private DialogFragment loadingDialog = null;

    private LTWebView webView = null;
    private LTTabView tabView = null;
    /**
     * True when the activity was started without a data URI or before the app was started. It
     * selects the tab bar, home, QR and logo buttons over the back button, the double-press exit
     * and stopping the app in finish.
     */
    private boolean embedded = false;
    /**
     * Replaced by loadPageConfig on each navigation the activity keeps, so menus and buttons
     * follow the URL's matching rule.
     */
    private PageConfig pageConfig = null;
    /**
     * Parsed from the URL given to initWebView; each hasX flag lets a URL parameter override the
     * matching app-wide setting.
     */
    private UrlParams urlConfig = null;
    private JsBridge jsBridge = null;
    private NavViews navViews;

    private void launchFileChooser(Intent intent, String[] acceptTypes) {
        if (intent == null) {
            intent = pendingIntent;
            pendingIntent = null;
        }

        if (acceptTypes == null) {
            acceptTypes = pendingAcceptTypes;
            pendingAcceptTypes = null;
        }

        if (intent == null) {
            String mimes = "";
            if (acceptTypes != null && acceptTypes.length > 0) {
                for (String mime : acceptTypes) {
                    mimes += mime + ",";
                }
                if (!TextUtils.isEmpty(mimes)) {
                    mimes = mimes.substring(0, mimes.length() - 1);
                }
            }

            if (TextUtils.isEmpty(mimes)) {
                mimes = "image/*";
            }

            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mimes);
            if (mimes.contains(",")) {
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes.split(","));
            }
        }

        // The chosen file comes back in onActivityResult under request code 5173.
        try {
            startActivityForResult(intent, 5173);
        } catch (Exception ex) {
            Toast.makeText(WebActivity.this, R.string.file_choose_fail, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Holds the navigation bar's child views, looked up once from the bar's root so applyNavStyle
     * and onClick reuse them.
     */
    private static class NavViews {
        public final View root;
        public final ImageButton qrButton;
        public final ImageButton homeButton;
        public final ImageView logoView;
        public final ImageButton backButton;
        public final ImageButton shareButton;
        public final ImageButton moreButton;
        public final TextView titleView;
        public final ImageButton leftButton;
        public final ImageButton rightButton;

        public NavViews(View root) {
            this.root = root;
            this.qrButton = root.findViewById(R.id.nav_qr);
            this.logoView = root.findViewById(R.id.nav_logo);
            this.backButton = root.findViewById(R.id.nav_back);
            this.homeButton = root.findViewById(R.id.nav_home);
            this.shareButton = root.findViewById(R.id.nav_share);
            this.moreButton = root.findViewById(R.id.nav_more);
            this.titleView = root.findViewById(R.id.nav_title);
            this.leftButton = root.findViewById(R.id.nav_leftbtn);
            this.rightButton = root.findViewById(R.id.nav_rightbtn);
        }
    }

    /**
     * Config actions always load as external, so a plain URL opens a new window and a javascript:
     * URL runs in the current page; a null action or empty URL does nothing.
     */
    private void openAction(ActionConfig action) {
        if (action != null && !TextUtils.isEmpty(action.url)) {
            loadUrl(action.url, true);
        }
    }

    /**
     * Fetches the icon asynchronously with Ion and, only when a bitmap arrives, sizes the view to
     * a 44dp-high box plus padding. For density 2 and a 60x30 bitmap: height 88, width 88/30*60 =
     * 176, then padding is added to each. A failed load leaves the view's visibility and listener
     * unchanged.
     */
    private void loadIcon(String url, final ImageView view, final View.OnClickListener click) {
        if (!TextUtils.isEmpty(url) && view != null) {
            Ion.with(WebActivity.this)
                    .load(url)
                    .asBitmap()
                    .setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap bitmap) {
                            if (bitmap != null) {
                                // Scale the icon to a 44dp high bar, keeping its aspect ratio
                                float height = getResources().getDisplayMetrics().density * 44.0F;
                                float width = height / bitmap.getHeight() * bitmap.getWidth();

                                height += view.getPaddingBottom() + view.getPaddingTop();
                                width += view.getPaddingLeft() + view.getPaddingRight();
                                ViewGroup.LayoutParams params = view.getLayoutParams();
                                params.width = (int) width;
                                params.height = (int) height;
                                view.setLayoutParams(params);

                                view.setImageBitmap(bitmap);
                                view.setVisibility(View.VISIBLE);
                                if (click != null) {
                                    view.setOnClickListener(click);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * javascript: URLs run in the page and external ones open a new window. Anything else loads
     * here with the app's headers. In embedded mode with the cc flag, loading the configured home
     * URL first clears the web cache and loads only from the clear callback.
     */
    private void loadUrl(final String url, boolean external) {
        if (webView != null && !TextUtils.isEmpty(url)) {
            if (URLUtil.isJavaScriptUrl(url)) {
                webView.runScript(url);
            } else if (external) {
                AppUtils.openWindow(WebActivity.this, url);
            } else {
                if (embedded && App.getConfig() != null && App.getConfig().cc && url.equals(App.getConfig().url)) {
                    CacheUtils.clearCache(new CacheUtils.ClearCallback() {
                        @Override
                        public void onCleared() {
                            webView.loadUrl(url, App.getInstance().getHeaders());
                        }
                    }, webView);
                } else {
                    webView.loadUrl(url, App.getInstance().getHeaders());
                    Log.d("web.loadUrl", url);
                }
            }
        }
    }

    /**
     * Does nothing when no chooser callback is pending; a null result tells the page nothing was
     * chosen.
     */
    private void deliverFileResult(Uri[] result) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(result);
            filePathCallback = null;
        }
    }

    /**
     * Returns true whenever both config and button exist, even though the icon arrives later and
     * may fail. The click listener is this activity, so onClick routes by the button's id.
     */
    private boolean setupNavButton(ActionConfig config, ImageButton button) {
        boolean has = false;
        if (config != null && button != null) {
            has = true;
            loadIcon(config.icon, button, this);
        }
        return has;
    }

    /**
     * Does nothing for an empty URL or while no app configuration is loaded. The view tree, web
     * clients and listeners are built only while webView is null; the URL flags, page config, nav
     * styling and load run on every call.
     */
    private void initWebView(final String url) {
        if (!TextUtils.isEmpty(url)) {
            // Parsed first because navProgress below and applyNavStyle read its flags.
            urlConfig = UrlParams.parse(url);
            final AppConfig appConfig = App.getConfig();
            if (appConfig != null) {
                loadPageConfig(url);
                if (webView == null) {
                    setContentView(R.layout.activity_web);
                    if (embedded && !TextUtils.isEmpty(appConfig.tab)) {
                        // Tab bar height in dp, 49 when tabh is zero or less; e.g. 49dp at density
                        // 3 gives 147px.
                        final int tabInDp = appConfig.tabh > 0 ? appConfig.tabh : 49;
                        tabView = (LTTabView) View.inflate(WebActivity.this, R.layout.tabbar, null);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                (int) (tabInDp * getResources().getDisplayMetrics().density));
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        ((ViewGroup) WebActivity.this.findViewById(R.id.root)).addView(tabView, 0, params);
                        tabView.setLTTabViewListener(new LTTabView.UrlListener() {
                            @Override
                            public void onUrl(String url) {
                                loadUrl(url, false);
                            }
                        });
                        tabView.setContent(appConfig.tab);

                        View content = findViewById(R.id.content);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) content.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.ABOVE, R.id.tab);
                        content.setLayoutParams(layoutParams);
                    }

                    final SwipeRefreshLayout swipeLayout = findViewById(R.id.swipe_layout);
                    webView = AppUtils.createWebView(WebActivity.this);
                    LongClickHandler.attach(webView, appConfig);

                    webView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

                    // A configured user agent replaces the default one; otherwise "LT-APP/11" plus
                    // uaExt goes to setUserAgentExt.
                    if (!TextUtils.isEmpty(appConfig.ua)) {
                        webView.setUserAgent(appConfig.ua);
                    } else {
                        webView.setUserAgentExt("LT-APP/11" + appConfig.uaExt);
                    }

                    swipeLayout.addView(webView.getView());
                    navViews = new NavViews(findViewById(R.id.navigationBar));

                    // Pull-to-refresh needs switch 3 (on by default). The URL's refresh parameter
                    // then decides if present, otherwise it is on unless the config sets npr.
                    final boolean navProgress = (App.isSwitchOn(3, true)
                            && (urlConfig.hasRefresh ? urlConfig.refresh
                            : !appConfig.npr));

                    if (navProgress) {
                        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                AppConfig appConfig = App.getConfig();
                                // Refreshing the home URL in embedded mode with cc set clears the
                                // cache before reloading; the spinner is stopped at once rather
                                // than when the reload ends.
                                if (embedded && appConfig != null && appConfig.cc && appConfig.url.equals(webView.getUrl())) {
                                    CacheUtils.clearCache(new CacheUtils.ClearCallback() {
                                        @Override
                                        public void onCleared() {
                                            webView.reload();
                                        }
                                    }, webView);
                                } else {
                                    webView.reload();
                                }
                                swipeLayout.setRefreshing(false);
                            }
                        });
                    } else {
                        swipeLayout.setEnabled(false);
                    }

                    // ls 1 selects the inline progress bar, ls above 1 a loading popup styled by
                    // that value, and 0 or less shows no load indicator.
                    final ProgressBar progressBar = appConfig.ls == 1 ? findViewById(R.id.progressBar) : null;
                    final PopupWindow loadingPopup = appConfig.ls > 1 ? LoadingPopup.create(this, appConfig.ls) : null;

                    // Fades the progress bar out over 1.5s; fillAfter keeps it hidden after the
                    // fade without changing its visibility, and onPageStarted clears the animation
                    // to show it again.
                    final AlphaAnimation hideAlpha = new AlphaAnimation(1, 0);
                    hideAlpha.setDuration(1500);
                    hideAlpha.setFillAfter(true);

                    final LTWebEventListener listener = new LTWebEventListener() {
                        // Runs on every progress change and on finish, so each part must tolerate
                        // repeats. Forms whose target is _blank and whose method is post lose
                        // their target. Config scripts are appended with ids -x-jss0, -x-jss1, and
                        // so on.
                        private void injectPageScripts() {
                            // Drop target='_blank' from POST forms
                            webView.runScript("for(var fs=document.getElementsByTagName('form'),i=0;i<fs.length;i++){" +
                                    "var f=fs[i];" +
                                    "f.target&&'_blank'==f.target.toLowerCase()&&f.method&&'post'==f.method.toLowerCase()&&f.removeAttribute('target')" +
                                    "};");

                            AppConfig config = App.getConfig();
                            if (config != null && config.jss != null && config.jss.size() != 0) {
                                String js = "";
                                for (int i = 0; i < config.jss.size(); i++) {
                                    js += String.format("var a=document.createElement('script');" +
                                                    "a.id='-x-jss%s',a.src='%s',document.documentElement.appendChild(a);",
                                            String.valueOf(i),
                                            config.jss.get(i));
                                }

                                if (!TextUtils.isEmpty(js)) {
                                    // The guard checks only -x-jss0, so once the first script tag
                                    // exists in a document the whole batch is skipped; it also
                                    // waits for documentElement to exist.
                                    js = String.format("!function(){if (!document.documentElement || document.getElementById('-x-jss0')) return;%s}()", js);
                                    webView.runScript("javascript:" + js);
                                }
                            }
                        }

                        // Pull-to-refresh is only allowed while the page is scrolled to the top
                        @Override
                        public void onProgress(int value) {
                            // Fed the vertical scroll offset from the scroll listener below, not
                            // load progress; the layout is only toggled when its state must
                            // change, and never when refresh is off.
                            if (navProgress) {
                                if (value == 0 && !swipeLayout.isEnabled()) {
                                    swipeLayout.setEnabled(true);
                                } else if (value != 0 && swipeLayout.isEnabled()) {
                                    swipeLayout.setEnabled(false);
                                }
                            }
                        }

                        @Override
                        public void onFileChooser(ValueCallback<Uri[]> filePathCallback, Intent intent, final String[] acceptTypes) {
                            final WebActivity activity = WebActivity.this;
                            WebActivity.this.filePathCallback = filePathCallback;

                            ActionSheet.ActionSheetListener listener = new ActionSheet.ActionSheetListener() {
                                @Override
                                public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                    if (index == 0) {
                                        if (!PermissionHelper.hasPermissions(activity, cameraPermissions)) {
                                            PermissionHelper.requestPermissions(activity,
                                                    getString(R.string.file_choose_perm_capture),
                                                    6000,
                                                    cameraPermissions);
                                        } else {
                                            takePhoto();
                                        }
                                    } else if (index == 1) {
                                        if (!PermissionHelper.hasPermissions(activity, storagePermissions)) {
                                            // Parked so the chooser launched after the 6001 grant
                                            // uses the page's accept types.
                                            pendingIntent = null;
                                            pendingAcceptTypes = acceptTypes;
                                            PermissionHelper.requestPermissions(activity,
                                                    getString(R.string.file_choose_perm_choose),
                                                    6001,
                                                    storagePermissions);
                                        } else {
                                            launchFileChooser(null, acceptTypes);
                                        }
                                    }
                                }

                                @Override
                                public void onDismiss(ActionSheet actionSheet, boolean cancelled) {
                                    // A cancelled sheet answers the page with null, so its pending
                                    // file request finishes with no file.
                                    if (cancelled) {
                                        activity.filePathCallback.onReceiveValue(null);
                                        activity.filePathCallback = null;
                                    }
                                }
                            };

                            ActionSheet.createBuilder(activity, activity.getSupportFragmentManager()).setCancelButtonTitle(R.string.cancel)
                                    .setOtherButtonTitles(getString(R.string.file_choose_capture), getString(R.string.file_choose_choose))
                                    .setCancelableOnTouchOutside(true)
                                    .setListener(listener)
                                    .show();

                        }

                        @Override
                        public void onTitleReceived(LTWebView webView, String title) {
                            // Assets are injected here too, as the title may arrive after the
                            // earlier progress callbacks.
                            setTitle(title);
                            injectPageAssets();
                        }

                        @Override
                        public boolean shouldOverrideUrl(LTWebView wv, String url) {
                            Log.d("onHandleUrlLoading", wv.getUrl() + " -> " + url);
                            boolean handled = false;
                            if (pageConfig != null && !URLUtil.isAssetUrl(wv.getUrl())) {
                                String urlType = UrlParams.getTarget(url);
                                if ("browser".equals(urlType) || pageConfig.isBrowserUrl(url)) {
                                    AppUtils.openExternal(WebActivity.this, url, true);
                                    handled = true;
                                } else if ("blank".equals(urlType) || pageConfig.isBlankUrl(url)) {
                                    AppUtils.openWindow(WebActivity.this, url);
                                    handled = true;
                                } else if ("self".equals(urlType) || !appConfig.nav || pageConfig.isSelfUrl(url)) {
                                    // Staying in this view switches to the page rule that matches
                                    // the new URL.
                                    loadPageConfig(url);
                                } else {
                                    // A known hit type means the navigation came from a hit
                                    // element; UNKNOWN_TYPE or no result loads in place.
                                    LTWebView.HitTestData result = wv.getLTHitTestResult();
                                    if (result != null && result.getType() != WebView.HitTestResult.UNKNOWN_TYPE) {
                                        AppUtils.openWindow(WebActivity.this, url);
                                        handled = true;
                                    } else {
                                        loadPageConfig(url);
                                    }
                                }
                            }

                            return handled;
                        }

                        @Override
                        public void onPageStarted(LTWebView wv, String url, Bitmap favicon) {
                            // Skips indicator work once the activity is finishing; the bar starts
                            // at 8 so it is visible straight away.
                            if (!isFinishing()) {
                                if (progressBar != null) {
                                    progressBar.setProgress(8);
                                    progressBar.clearAnimation();
                                    progressBar.setVisibility(View.VISIBLE);
                                } else if (loadingPopup != null && !loadingPopup.isShowing()) {
                                    loadingPopup.showAtLocation(webView.getView(), Gravity.CENTER, 0, 0);
                                }
                            }
                        }

                        @Override
                        public void onProgressChanged(LTWebView webView, int progress) {
                            // Scripts are injected on every progress tick; page assets only after
                            // 90 percent, when the document is likely present.
                            injectPageScripts();
                            if (progress > 90) {
                                injectPageAssets();
                            }

                            if (progressBar != null) {
                                // Floored at 8, so progress 3 shows 8; at 100 the bar fades out.
                                progressBar.setProgress(progress >= 8 ? progress : 8);
                                if (progress == 100) {
                                    progressBar.startAnimation(hideAlpha);
                                }
                            } else if (loadingPopup != null && loadingPopup.isShowing()) {
                                // The popup closes once progress passes 80 rather than waiting for
                                // 100.
                                if (progress > 80) {
                                    loadingPopup.dismiss();
                                }
                            }
                        }

                        @Override
                        public void onPageFinished(LTWebView wv, String url) {
                            injectPageScripts();
                            injectPageAssets();
                            if (progressBar != null) {
                                progressBar.startAnimation(hideAlpha);
                            } else if (loadingPopup != null && loadingPopup.isShowing()) {
                                loadingPopup.dismiss();
                            }
                        }
                    };

                    // One listener serves both web clients and the scroll listener, so its state
                    // (navProgress, progressBar, loadingPopup) is shared by all three.
                    webView.setWebChromeClient(new LTChromeClient(webView, listener));
                    webView.setWebViewClient(new LTWebViewClient(webView, listener));
                    webView.setVScrollListener(new ScrollListener() {
                        @Override
                        public void onScroll(int i) {
                            listener.onProgress(i);
                        }
                    });
                }

                // Runs after the views exist, since applyNavStyle reads navViews, urlConfig and
                // pageConfig.
                applyNavStyle();
                loadUrl(url, false);
            }
        }
    }

    /**
     * Requests the configuration, then shows a loading dialog that the callback dismisses. A null
     * config shows a network error and finishes when the alert closes. A config that is not ok
     * shows its message and finishes. Otherwise the web view opens on the configured URL, the
     * intent URI opens in a new window, and an update check runs 8 seconds later.
     */
    private void loadAppConfig() {
        final Context context = WebActivity.this;
        App.getInstance().loadConfig(new App.ConfigCallback() {
            @Override
            public void onConfigLoaded(AppConfig appConfig) {
                if (loadingDialog != null && loadingDialog.isAdded()) {
                    loadingDialog.dismiss();
                }
                if (appConfig != null) {
                    if (!appConfig.isOk) {
                        AppUtils.showAlert(context, null, appConfig.msg, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                WebActivity.this.finish();
                            }
                        });
                    } else {
                        initWebView(appConfig.url);
                        handleIntentData(getIntent());
                        // A Handler built with no looper posts to the current thread's looper, so
                        // the update check runs on this thread after 8000ms.
                        new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                UpdateChecker.checkUpdate(context);
                            }
                        }.sendEmptyMessageDelayed(0, 8000);
                    }
                } else {
                    AppUtils.showAlert(context, null, App.getStr(R.string.network_error), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            WebActivity.this.finish();
                        }
                    });
                }
            }
        });

        loadingDialog = AppUtils.showLoading(getSupportFragmentManager());
    }

    /**
     * Skipped until both a page config and a web view exist. Touch callouts are always disabled.
     * Text selection is disabled when switch 14 is on and bit 0 of lclk is clear: lclk 2 gives 2&1
     * = 0, so it is disabled, while lclk 3 keeps it. The -x-style and -x-script ids stop repeat
     * calls from adding the same tag twice.
     */
    private void injectPageAssets() {
        if (pageConfig != null && webView != null) {
            webView.runScript("javascript:document.documentElement.style.webkitTouchCallout='none'");
            if (App.isSwitchOn(14, true)) {
                AppConfig config = App.getConfig();
                if (config != null && (config.lclk & 1) != 1) {
                    webView.runScript("javascript:document.documentElement.style.webkitUserSelect='none'");
                }
            }

            if (!TextUtils.isEmpty(pageConfig.style)) {
                String script = String.format("!function(){if(!document.getElementById('-x-style')){var a=document.createElement('link');a.id='-x-style',a.href='%s',a.rel='stylesheet',a.type='text/css',document.documentElement.appendChild(a)}}();", pageConfig.style);
                webView.runScript("javascript:" + script);
            }
            if (!TextUtils.isEmpty(pageConfig.script)) {
                String script = String.format("!function(){if(!document.getElementById('-x-script')){var a=document.createElement('script');a.id='-x-script',a.src='%s',document.documentElement.appendChild(a)}}();", pageConfig.script);
                webView.runScript("javascript:" + script);
            }
        }
    }

    /**
     * Creates the bridge once per activity; later calls keep the existing one.
     */
    private void initBridge() {
        if (jsBridge == null) {
            jsBridge = JsBridge.create(webView);
        }
    }

    /**
     * Needs navViews, urlConfig and pageConfig set, as initWebView does before calling it. The bar
     * shows only if switch 1 is on and then follows the URL's nav parameter or the config's nav.
     * Icons are tinted with cft, defaulting to white. Embedded launches get the left button, QR,
     * logo and home; others get a back button. Share follows the URL or page flag, and more shows
     * when the page has actions.
     */
    private void applyNavStyle() {
        final AppConfig appConfig = App.getConfig();
        if (appConfig != null) {
            if (appConfig.bridge) {
                initBridge();
            }

            int navColor = parseColor(appConfig.cft, Color.WHITE);
            boolean navEnabled = App.isSwitchOn(1, true);
            if (navEnabled) {
                navEnabled = urlConfig.hasNav ? urlConfig.nav : appConfig.nav;
            }

            if (!navEnabled) {
                navViews.root.setVisibility(View.GONE);
            } else {
                ViewCompat.setElevation(navViews.root, getResources().getDisplayMetrics().density * 1.0F);

                if (embedded) {
                    // With a nav logo this shows no title, and with a config title it shows that
                    // title. With neither, text "" is set only while the web view has no URL,
                    // since any URL ends with "".
                    setTitle(null);
                    if (setupNavButton(pageConfig.left, navViews.leftButton)) {
                        navViews.leftButton.setColorFilter(navColor);
                    }
                    if (appConfig.qr) {
                        navViews.qrButton.setColorFilter(navColor);
                        navViews.qrButton.setOnClickListener(this);
                        navViews.qrButton.setVisibility(View.VISIBLE);
                    }

                    if (!TextUtils.isEmpty(appConfig.navLogo)) {
                        loadIcon(appConfig.navLogo, navViews.logoView, null);
                    }

                    if (appConfig.home) {
                        navViews.homeButton.setColorFilter(navColor);
                        navViews.homeButton.setOnClickListener(this);
                        navViews.homeButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    navViews.backButton.setColorFilter(navColor);
                    navViews.backButton.setVisibility(View.VISIBLE);
                    navViews.backButton.setOnClickListener(this);
                }

                if (!TextUtils.isEmpty(appConfig.cbg)) {
                    navViews.root.setBackgroundColor(parseColor(appConfig.cbg, Color.BLACK));
                }

                if (!TextUtils.isEmpty(appConfig.cft)) {
                    navViews.titleView.setTextColor(navColor);
                }

                if (urlConfig.hasShare ? urlConfig.share : pageConfig.share) {
                    navViews.shareButton.setColorFilter(navColor);
                    navViews.shareButton.setOnClickListener(this);
                    navViews.shareButton.setVisibility(View.VISIBLE);
                }

                if (pageConfig.actions != null && pageConfig.actions.size() > 0) {
                    navViews.moreButton.setColorFilter(navColor);
                    navViews.moreButton.setOnClickListener(this);
                    navViews.moreButton.setVisibility(View.VISIBLE);
                }

                if (setupNavButton(pageConfig.right, navViews.rightButton)) {
                    navViews.rightButton.setColorFilter(navColor);
                }
            }

            // Status bar colouring needs API 21; a bad csb string falls back to black.
            if (!TextUtils.isEmpty(appConfig.csb) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.getWindow().setStatusBarColor(parseColor(appConfig.csb, Color.BLACK));
            }
        }
    }

    /**
     * Does nothing when no camera app resolves the intent. Otherwise a new JPEG row named by the
     * current time in milliseconds receives the photo, and the result returns under 5174.
     */
    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            ContentValues values = new ContentValues(2);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
            cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            startActivityForResult(intent, 5174);
        }
    }

    /**
     * The menu is built on first show and reused until loadPageConfig resets actionMenu. Each
     * item's id and order equal its index in actions, so the click handler maps order back to the
     * action.
     */
    private void showActionMenu() {
        if (pageConfig.actions != null && pageConfig.actions.size() != 0) {
            if (actionMenu == null) {
                actionMenu = new PopupMenu(this, navViews.moreButton);
                for (int i = 0; i < pageConfig.actions.size(); i++) {
                    ActionConfig action = pageConfig.actions.get(i);
                    actionMenu.getMenu().add(0, i, i, action.title);
                }

                actionMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        int i = menuItem.getOrder();
                        openAction(pageConfig.actions.get(i));
                        return true;
                    }
                });
            }
            actionMenu.show();
        }
    }

    /**
     * Cached popup for the more button; null means it must be rebuilt from the current page
     * config.
     */
    PopupMenu actionMenu = null;

    /**
     * Any exception from parsing, such as a malformed or null string, yields the given fallback.
     */
    int parseColor(String color, int value) {
        try {
            return Color.parseColor(color);
        } catch (Exception ex) {
            return value;
        }
    }

    /**
     * Resumes the step paused for permission: 6000 takes the photo, and 6001 opens the chooser
     * with the parked accept types.
     */
    @Override
    public void onPermissionsGranted(int i, List<String> list) {
        super.onPermissionsGranted(i, list);
        if (i == 6000) {
            takePhoto();
        } else if (i == 6001) {
            launchFileChooser(null, null);
        }
    }

    /**
     * Does nothing without an app configuration. The first rule in pages that matches wins; its
     * settings merge into a copy, so the shared base page stays unchanged. With no match the base
     * page object itself is used. Without a base page, the previous pageConfig is kept, or an
     * empty one is made the first time, and init() runs on it again.
     */
    void loadPageConfig(String url) {
        AppConfig appConfig = App.getConfig();
        if (appConfig != null) {
            if (appConfig.page != null) {
                pageConfig = null;
                actionMenu = null;
                if (appConfig.pages != null && appConfig.pages.size() > 0) {
                    for (PageRule rule : appConfig.pages) {
                        if (rule.matches(url)) {
                            pageConfig = appConfig.page.copy();
                            pageConfig.merge(rule);
                            break;
                        }
                    }
                }

                if (pageConfig == null) {
                    pageConfig = appConfig.page;
                }
            }

            if (pageConfig == null) {
                pageConfig = new PageConfig();
            }
            pageConfig.init();
        }
    }

    /**
     * A denial answers the page with null so its file request completes, and tells the user which
     * permission was missing.
     */
    @Override
    public void onPermissionsDenied(int i, List<String> list) {
        super.onPermissionsDenied(i, list);
        if (i == 6000) {
            deliverFileResult(null);
            Toast.makeText(WebActivity.this, R.string.file_choose_perm_capture_f, Toast.LENGTH_SHORT).show();
        } else if (i == 6001) {
            deliverFileResult(null);
            Toast.makeText(WebActivity.this, R.string.file_choose_perm_choose_f, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The intent's data URI opens in a new window instead of replacing this page.
     */
    protected void handleIntentData(Intent intent) {
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                AppUtils.openWindow(WebActivity.this, uri.toString());
            }
        }
    }

    /**
     * Stops loading and blanks the page before finishing. In embedded mode the app is stopped
     * afterwards.
     */
    @Override
    public void finish() {
        if (webView != null) {
            webView.stopLoading();
            webView.loadData("", "text/html", "UTF-8");
        }
        super.finish();
        if (embedded) {
            App.getInstance().stop();
        }
    }

    /**
     * 5173 is the file chooser and 5174 the camera. Any result other than RESULT_OK sends null to
     * the page, and other request codes only reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri[] result = null;
        switch (requestCode) {
            case 5173:
            case 5174:
                if (resultCode == RESULT_OK) {
                    if (requestCode == 5174) {
                        OutputStream os = null;
                        try {
                            // Downscale large camera photos in place
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(
                                    getContentResolver().openInputStream(cameraImageUri),
                                    null,
                                    opts);
                            // Integer division by 1280 of the longer side. A 4000x3000 photo gives
                            // 3, which the decoder rounds down to a power of two, 2, giving
                            // 2000x1500. Long sides under 2560 give 0 or 1 and are left untouched.
                            opts.inSampleSize = Math.max(opts.outWidth, opts.outHeight) / 1280;
                            if (opts.inSampleSize > 1) {
                                opts.inJustDecodeBounds = false;
                                Bitmap bitmap = BitmapFactory.decodeStream(
                                        getContentResolver().openInputStream(cameraImageUri),
                                        null,
                                        opts);
                                os = getContentResolver().openOutputStream(cameraImageUri);
                                // The downscaled image overwrites the same MediaStore entry as
                                // JPEG at quality 80.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
                            }
                        } catch (Exception ignore) {

                        } finally {
                            if (os != null) {
                                try {
                                    os.flush();
                                    os.close();
                                } catch (Exception ex) {
                                }
                            }
                        }

                        // The photo URI is delivered even when downscaling failed, since errors
                        // above are swallowed.
                        result = new Uri[]{
                                cameraImageUri
                        };
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Only the first item of a multi-item selection is used; without ClipData
                        // the platform parser reads the result intent.
                        ClipData clipData = data.getClipData();
                        if (clipData == null || clipData.getItemCount() <= 0) {
                            result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                        } else {
                            result = new Uri[]{
                                    clipData.getItemAt(0).getUri()
                            };
                        }
                    } else {
                        // Before API 21 only the intent's single data URI is used, and a null
                        // intent leaves the result null.
                        if (data != null) {
                            result = new Uri[]{
                                    data.getData()
                            };
                        }
                    }
                }

                deliverFileResult(result);
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Time of the last back press that showed the exit toast, used for the 800ms double-press
     * window.
     */
    long lastBackPressTime = 0;
    Toast exitToast = null;

    @Override
    public void onBackPressed() {
        // History navigation is used unless the launch is embedded and rbf is set (or the config
        // is missing).
        if (webView != null
                && webView.canGoBack()
                && (!embedded || (embedded && App.getConfig() != null && !App.getConfig().rbf))) {
            webView.goBack();
        } else {
            // Embedded launches need two presses: the first shows the toast, and a second within
            // 800ms finishes. For example, presses at 0ms and 500ms exit, while a second press at
            // 900ms only shows the toast again.
            if (embedded && (System.currentTimeMillis() - lastBackPressTime) > 800) {
                lastBackPressTime = System.currentTimeMillis();
                if (exitToast != null) {
                    exitToast.cancel();
                }
                exitToast = Toast.makeText(WebActivity.this, R.string.exit, Toast.LENGTH_SHORT);
                exitToast.show();
            } else {
                if (exitToast != null) {
                    exitToast.cancel();
                }
                finish();
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nav_home:
                AppConfig config = App.getConfig();
                if (config != null && !TextUtils.isEmpty(config.url)) {
                    loadUrl(config.url, false);
                }
                break;
            case R.id.nav_back:
                finish();
                break;
            case R.id.nav_leftbtn:
                openAction(pageConfig.left);
                break;
            case R.id.nav_rightbtn:
                openAction(pageConfig.right);
                break;
            case R.id.nav_more:
                showActionMenu();
                break;
            case R.id.nav_share:
                ShareManager.share(-1, webView, null);
                break;
            case R.id.nav_qr:
                startActivity(new Intent(WebActivity.this, QrActivity.class));
                break;
        }
    }

    /**
     * Without a data URI, or before the app has started, the configuration loads first and any URI
     * later opens in its own window. A URI received after the app has started opens directly with
     * the existing configuration.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        embedded = uri == null || !App.getInstance().isStarted();
        if (!embedded && uri != null) {
            initWebView(uri.toString());
        } else {
            loadAppConfig();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntentData(intent);
    }

    @Override
    public void setTitle(CharSequence title) {
        if (embedded) {
            AppConfig config = App.getConfig();
            if (config != null) {
                if (!TextUtils.isEmpty(config.navLogo)) {
                    return;
                }

                if (!TextUtils.isEmpty(config.title)) {
                    navViews.titleView.setText(config.title);
                    return;
                }
            }
        }

        if (pageConfig.showTitle) {
            String text = title == null ? "" : title.toString();
            if (!text.startsWith("http://") && !text.startsWith("https://")
                    && (webView.getUrl() == null || !webView.getUrl().endsWith(text))) {
                navViews.titleView.setText(text);
            }
        }
    }
}
