package com.lt.app.model;

import com.lt.app.RegexUtils;

import java.util.List;

/**
 * Page settings for the URLs that match a regex; a value left out keeps the page's own.
 */
public class PageRule {
    public String match;
    public String style;
    public String script;
    public ActionConfig left;
    public ActionConfig right;
    public Boolean share;
    public List<ActionConfig> actions;
    public Boolean showTitle;
    public List<String> browser;
    public List<String> blank;
    public List<String> self;

    public boolean matches(String url) {
        return RegexUtils.matches(match, url);
    }
}
