/* Stand-in for the QQ SDK (a sign-in and share service, not served): hands a share to QQ as an activity intent. */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object result);

    void onError(UiError error);

    void onCancel();
}
