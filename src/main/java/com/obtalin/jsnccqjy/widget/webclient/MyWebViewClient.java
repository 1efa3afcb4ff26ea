package com.obtalin.jsnccqjy.widget.webclient;

import android.webkit.WebViewClient;

/**
 * 应用页面的WebViewClient; each screen overrides the link and error handling it needs.
 */
public class MyWebViewClient extends WebViewClient {
}
