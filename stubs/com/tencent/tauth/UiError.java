/* Stand-in for the QQ SDK (a sign-in and share service, not served): hands a share to QQ as an activity intent. */
package com.tencent.tauth;

public class UiError {
    public final int errorCode;
    public final String errorMessage;

    public UiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
