/* Stand-in for the X5 browser engine (not served): hands on to the platform WebView. */
package com.tencent.smtt.sdk;

public interface DownloadListener extends android.webkit.DownloadListener {
}
