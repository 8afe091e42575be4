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
        data.url = UrlParams.query(uri, "share_url");
        data.title = UrlParams.query(uri, "share_title");
        data.image = UrlParams.query(uri, "share_image");
        data.description = UrlParams.query(uri, "share_desc");
        return data;
    }
}
