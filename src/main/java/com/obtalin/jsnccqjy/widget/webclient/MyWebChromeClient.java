/*
 * Forwards every file chooser request from a WebView to the callback given at construction. The
 * three openFileChooser overloads for older WebViews all reach openFileChooserCallBack.
 * onShowFileChooser reaches onShowFileChooserCallBack.
 */
package com.obtalin.jsnccqjy.widget.webclient;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Hands a page's file chooser to the screen that shows the page.
 */
public class MyWebChromeClient extends WebChromeClient {

	public interface OpenFileChooserCallBack {
		void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType);

		void onShowFileChooserCallBack(WebView webView, ValueCallback<Uri[]> filePathCallback,
				FileChooserParams fileChooserParams);
	}

	private OpenFileChooserCallBack mOpenFileChooserCallBack;

	public MyWebChromeClient(OpenFileChooserCallBack openFileChooserCallBack) {
		mOpenFileChooserCallBack = openFileChooserCallBack;
	}

	// Android 3.0 - 4.4: called by the WebView by name
	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		// With no accept type, the callback receives "" rather than null.
		openFileChooser(uploadMsg, "");
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		mOpenFileChooserCallBack.openFileChooserCallBack(uploadMsg, acceptType);
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		// The capture hint is dropped, so this overload behaves like the two-argument one.
		openFileChooser(uploadMsg, acceptType);
	}

	// Android 5.0+
	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
			FileChooserParams fileChooserParams) {
		mOpenFileChooserCallBack.onShowFileChooserCallBack(webView, filePathCallback, fileChooserParams);
		// Returning true tells the WebView the result will come through filePathCallback. The
		// callback must call onReceiveValue on it, with null to cancel, or later choosers will not
		// open.
		return true;
	}
}
