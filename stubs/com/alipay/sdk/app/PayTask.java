/* Stand-in for the Alipay SDK's PayTask (a billing service): every payment answers unpaid. */
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.util.H5PayResultModel;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /**
     * The order of an Alipay H5 pay URL (its query), or null for any other URL.
     */
    public String fetchOrderInfoFromH5PayUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        return host != null && (host.equals("alipay.com") || host.endsWith(".alipay.com")) ? uri.getQuery() : null;
    }

    /**
     * Pays the order: unpaid, so there is no URL to return to.
     */
    public H5PayResultModel h5Pay(String order, boolean showLoading) {
        return new H5PayResultModel("");
    }
}
