/* Stand-in for the Alipay SDK's H5 pay result (a billing service). */
package com.alipay.sdk.util;

public class H5PayResultModel {
    private final String returnUrl;

    public H5PayResultModel(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    /**
     * The URL the page goes to after paying; empty when unpaid.
     */
    public String getReturnUrl() {
        return returnUrl;
    }
}
