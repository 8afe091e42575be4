/* Stand-in for the JS-bridge library's WebViewClient (not served): takes the URLs of the bridge's own scheme. */
package com.c.a;

import android.webkit.WebView;

public class g {
    public static final String SCHEME = "yy://";

    public g(a_2 bridge) {
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return url != null && url.startsWith(SCHEME);
    }
}
