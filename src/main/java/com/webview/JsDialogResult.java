/*
 * Engine-neutral answer to a page alert or confirm: cancel or confirm.
 */
package com.webview;

public interface JsDialogResult {
    void cancel();

    void confirm();
}
