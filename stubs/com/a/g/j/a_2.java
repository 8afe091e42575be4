/* Stand-in for the Alipay SDK's H5 pay result (a billing service, not served). */
package com.a.g.j;

public class a_2 {
    private final String returnUrl;

    public a_2(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    /**
     * The URL the page goes to after paying; empty when unpaid.
     */
    public String a() {
        return returnUrl;
    }
}
