/*
 * Receives a download the page starts, with the details the engine reports.
 */
package com.webview;

public interface DownloadCallback {
    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
}
