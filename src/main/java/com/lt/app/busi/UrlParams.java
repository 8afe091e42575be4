/*
 * Reads the window options a page puts in its own URL query. parse records, for nav, refresh and
 * share, whether each key was given and whether its value counts as true.
 */
package com.lt.app.busi;

import android.net.Uri;

/**
 * What a page's own URL asks of the window: lt_nav, lt_refresh and lt_share ("1"/"true" or "0"/"false"),
 * and lt_target ("browser", "blank" or "self").
 */
public class UrlParams {
    public boolean hasNav;
    public boolean nav;
    public boolean hasRefresh;
    public boolean refresh;
    public boolean hasShare;
    public boolean share;

    public static UrlParams parse(String url) {
        Uri uri = Uri.parse(url);
        UrlParams params = new UrlParams();
        String value = query(uri, "lt_nav");
        // hasNav separates a missing key from a false value: lt_nav=0 gives hasNav true and nav
        // false, while no lt_nav gives both false.
        params.hasNav = value != null;
        params.nav = isTrue(value);
        value = query(uri, "lt_refresh");
        params.hasRefresh = value != null;
        params.refresh = isTrue(value);
        value = query(uri, "lt_share");
        params.hasShare = value != null;
        params.share = isTrue(value);
        return params;
    }

    public static String getTarget(String url) {
        return query(Uri.parse(url), "lt_target");
    }

    static String query(Uri uri, String key) {
        // Opaque URIs such as mailto: have no query, and getQueryParameter throws on them, so
        // their keys read as absent.
        return uri.isHierarchical() ? uri.getQueryParameter(key) : null;
    }

    private static boolean isTrue(String value) {
        // Only "1", or "true" in any letter case, counts; "yes" and null are false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
