/* Stand-in for the Alipay SDK's PayTask (a billing service, not served): every payment answers unpaid. */
package com.a.g.a;

import android.app.Activity;
import android.net.Uri;

public class b_2 {
    public b_2(Activity activity) {
    }

    /**
     * The order of an Alipay H5 pay URL (its query), or null for any other URL.
     */
    public String a(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        return host != null && (host.equals("alipay.com") || host.endsWith(".alipay.com")) ? uri.getQuery() : null;
    }

    /**
     * Pays the order: unpaid, so there is no URL to return to.
     */
    public com.a.g.j.a_2 b(String order, boolean showLoading) {
        return new com.a.g.j.a_2("");
    }
}
