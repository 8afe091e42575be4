package com.lt.app.model;

/**
 * A nav-bar action: a URL (or "javascript:" code) with its icon and title.
 */
public class ActionConfig {
    public String url;
    public String icon;
    public String title;
}
