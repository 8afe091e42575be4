package com.lt.app.model;

import java.util.List;
import java.util.Map;

/**
 * The app's configuration as the server sends it; the JSON keys are the field names.
 */
public class AppConfig {

    public static class Version {
        public int code;
        public String msg;
        public String apk;
    }

    public boolean isOk = true;
    public String msg;
    public String url;
    public String title;
    public String navLogo;
    public boolean nav = true;
    public boolean qr;
    public boolean home;
    public String cbg;
    public String cft;
    public String csb;
    public String tab;
    public int tabh;
    public String ua;
    public String uaExt = "";
    public boolean npr;
    public int ls;
    public List<String> jss;
    public int lclk;
    public PageConfig page;
    public List<PageRule> pages;
    public boolean bridge;
    public boolean rbf;
    public boolean cc;
    public String igs;
    public String shareImg;
    public Version ver;
    /** Feature switches by number; a switch not listed keeps its default. */
    public Map<String, Boolean> sw;
    /** Full-screen windows. */
    public boolean fs;
    /** Use the X5 engine for the web views. */
    public boolean x5;
    public String wxAppId;
    public String qqAppId;
}
