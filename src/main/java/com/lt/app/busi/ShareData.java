package com.lt.app.busi;

import android.net.Uri;

/**
 * What to share; a value left empty is filled from the page.
 */
public class ShareData {
    public String url;
    public String title;
    public String image;
    public String description;

    /**
     * Reads the page URL's share_url, share_title, share_image and share_desc values.
     */
    public static ShareData fromUrl(String url) {
        Uri uri = Uri.parse(url);
        ShareData data = new ShareData();
        if (uri.isHierarchical()) {
            data.url = uri.getQueryParameter("share_url");
            data.title = uri.getQueryParameter("share_title");
            data.image = uri.getQueryParameter("share_image");
            data.description = uri.getQueryParameter("share_desc");
        }
        return data;
    }
}
