/* Stand-in for the X5 browser engine (not served): hands on to the platform WebView. */
package com.tencent.smtt.export.external.interfaces;

public interface JsResult {
    void cancel();

    void confirm();
}
