/*
 * The host activity must implement CallBackInterface, because onAttach casts the context to it.
 * Every link navigation is intercepted and handled by the callback or a new WebViewActivity, so it
 * is never loaded in this WebView. A page opened this way can ask for a reload by finishing with
 * Configuration.BACK_REFRESH.
 */
package com.obtalin.jsnccqjy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obtalin.jsnccqjy.common.Configuration;
import com.obtalin.jsnccqjy.widget.webclient.MyWebViewClient;

/**
 * A tab page: its WebView loads the "url" argument. Links open in a WebViewActivity started for a
 * result; login error and user type selection go to the activity through CallBackInterface.
 */
public class WebViewFragment extends Fragment {

	public interface CallBackInterface {
		void getValus(int requestCode, String result);
	}

	private WebView webView;
	private CallBackInterface callBack;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement the interface fails here with ClassCastException when the
		// fragment is attached.
		callBack = (CallBackInterface) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		webView = new WebView(getActivity());
		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		webView.setWebViewClient(new MyWebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Matching is by substring anywhere in the URL, so ".../my.do?method=loginError"
				// is caught whatever page it comes from.
				if (url.contains("method=loginError")) {
					callBack.getValus(Configuration.LOGIN_ERROR, url);
				} else if (url.contains("method=selectUserflag")) {
					callBack.getValus(Configuration.SELECT_USERFLAG, url);
				} else {
					Intent intent = new Intent(getActivity(), WebViewActivity.class);
					intent.putExtra("url", url);
					// Started from the fragment, so the result comes back to this fragment's
					// onActivityResult; request code 1 is not checked there.
					startActivityForResult(intent, 1);
				}
				// Returning true in every branch stops the WebView from loading the URL itself.
				return true;
			}
		});
		webView.loadUrl(getArguments().getString("url"));
		return webView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Configuration.BACK_REFRESH) {
			// Any other result code leaves the page as it is.
			webView.reload();
		}
	}
}
