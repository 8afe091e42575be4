/*
 * Holds the process-wide Application. onCreate stores the singleton that the static getters read
 * and sets up the downloader. loadConfig fetches the server's config on a worker thread and stores
 * it on the main thread, and the other getters derive flags, app ids and a lazily created QQ
 * client from it. Until that callback has run, config is null and each config-based getter falls
 * back to false, null or the given default.
 */
package com.lt.app;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evvivia.cy.R;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.FileDownloader;
import com.lt.app.model.AppConfig;
import com.tencent.tauth.Tencent;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class App extends Application {

    public interface ConfigCallback {
        void onConfigLoaded(AppConfig appConfig);
    }

    private static App instance;

    /**
     * Written only by loadConfig's posted runnable on the main thread; null before the first load
     * and again after a failed one.
     */
    private AppConfig config;
    private boolean started;
    private Tencent tencent;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FileDownloader.setup(this);
    }

    public static App getInstance() {
        return instance;
    }

    public static AppConfig getConfig() {
        return instance.config;
    }

    /**
     * A feature switch of the config ("sw": {"14": false}); one it does not name keeps its default.
     */
    public static boolean isSwitchOn(int id, boolean defaultValue) {
        AppConfig config = getConfig();
        // Keys are the id as decimal text: isSwitchOn(14, true) looks up "14", so with {"14":
        // false} it returns false, and with no sw map or no such entry it returns true.
        Boolean value = config == null || config.sw == null ? null : config.sw.get(String.valueOf(id));
        // The null check comes before unboxing the Boolean; unboxing a missing entry would throw.
        return value == null ? defaultValue : value;
    }

    public static String getStr(int id) {
        return instance.getString(id);
    }

    /**
     * A URL of the config server, named by the server_url setting.
     */
    public String buildUrl(String path) {
        return getString(R.string.server_url) + path;
    }

    /**
     * Fetches the config off the main thread and calls back on it, with null on a network error.
     */
    public void loadConfig(final ConfigCallback callback) {
        // Bound to the main looper rather than the caller's, so the callback runs on the main
        // thread whichever thread calls loadConfig.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppConfig loaded = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(buildUrl("config")).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                        loaded = new Gson().fromJson(reader, AppConfig.class);
                    }
                } catch (Exception e) {
                    // A failed connect, a timeout, an error status (getInputStream throws) or
                    // malformed JSON all leave loaded null.
                    e.printStackTrace();
                }
                final AppConfig result = loaded;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed load also overwrites any earlier config with null, and started
                        // follows whether this load succeeded.
                        config = result;
                        started = result != null;
                        callback.onConfigLoaded(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Whether the home window is open: later windows are opened from it.
     */
    public boolean isStarted() {
        return started;
    }

    public void stop() {
        started = false;
    }

    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("LT-APP-VER", String.valueOf(getVersionCode()));
        return headers;
    }

    public boolean isFullScreen() {
        return config != null && config.fs;
    }

    public String getAppName() {
        return getString(R.string.app_name);
    }

    public String getWxAppId() {
        return config == null ? null : config.wxAppId;
    }

    public String getQqAppId() {
        return config == null ? null : config.qqAppId;
    }

    public Tencent getTencent() {
        // Created on the first call made once a non-empty qqAppId is known; later calls return
        // that same client.
        if (tencent == null && !TextUtils.isEmpty(getQqAppId())) {
            tencent = Tencent.createInstance(getQqAppId(), this);
        }
        return tencent;
    }

    public String getActionPrefix() {
        return getPackageName();
    }

    public int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives 0, which getHeaders then sends as LT-APP-VER.
            return 0;
        }
    }
}
