package com.lt.app.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.lt.app.RegexUtils;

import java.util.List;

/**
 * What a page gets: injected style and script, nav-bar actions, and which links open where.
 */
public class PageConfig {
    public String style;
    public String script;
    public ActionConfig left;
    public ActionConfig right;
    public boolean share;
    public List<ActionConfig> actions;
    public boolean showTitle;
    /** Regexes of the links that open in the browser, in a new window, or in the same view. */
    public List<String> browser;
    public List<String> blank;
    public List<String> self;

    private transient String browserRegex;
    private transient String blankRegex;
    private transient String selfRegex;

    public PageConfig copy() {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(this), PageConfig.class);
    }

    /**
     * Takes every value the rule sets.
     */
    public void merge(PageRule rule) {
        if (rule.style != null) {
            style = rule.style;
        }
        if (rule.script != null) {
            script = rule.script;
        }
        if (rule.left != null) {
            left = rule.left;
        }
        if (rule.right != null) {
            right = rule.right;
        }
        if (rule.share != null) {
            share = rule.share;
        }
        if (rule.actions != null) {
            actions = rule.actions;
        }
        if (rule.showTitle != null) {
            showTitle = rule.showTitle;
        }
        if (rule.browser != null) {
            browser = rule.browser;
        }
        if (rule.blank != null) {
            blank = rule.blank;
        }
        if (rule.self != null) {
            self = rule.self;
        }
    }

    /**
     * Joins each list of link regexes into one.
     */
    public void init() {
        browserRegex = join(browser);
        blankRegex = join(blank);
        selfRegex = join(self);
    }

    private static String join(List<String> regexes) {
        return regexes == null ? null : TextUtils.join("|", regexes);
    }

    public boolean isBrowserUrl(String url) {
        return RegexUtils.matches(browserRegex, url);
    }

    public boolean isBlankUrl(String url) {
        return RegexUtils.matches(blankRegex, url);
    }

    public boolean isSelfUrl(String url) {
        return RegexUtils.matches(selfRegex, url);
    }
}
