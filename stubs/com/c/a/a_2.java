/* Stand-in for the JS-bridge library's bridge view (not served): the type its WebViewClient serves. */
package com.c.a;

public interface a_2 {
}
