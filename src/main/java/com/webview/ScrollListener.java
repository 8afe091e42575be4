/*
 * Given the page's new vertical scroll offset y when it scrolls.
 */
package com.webview;

public interface ScrollListener {
    void onScroll(int y);
}
