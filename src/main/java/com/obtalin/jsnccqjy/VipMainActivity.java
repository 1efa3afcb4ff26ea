/*
 * Shows the first user type's home page in a WebViewFragment whose URL carries Global.ACCESSTOKEN.
 * The page is rebuilt when a login succeeds or a page reports a login error, and a request to
 * choose the user type again goes back to LoginActivity.
 */
package com.obtalin.jsnccqjy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.obtalin.jsnccqjy.common.Configuration;
import com.obtalin.jsnccqjy.core.request.Global;

/**
 * 普通用户首页
 */
public class VipMainActivity extends FragmentActivity implements WebViewFragment.CallBackInterface {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip_main);
		index();
	}

	private void index() {
		WebViewFragment fragment = new WebViewFragment();
		Bundle b = new Bundle();
		// The token is read each time the fragment is built, so calling index() again picks up a
		// token that changed since the last build.
		b.putString("url", Configuration.DEFAULT_BASEURL + "app/page-home.do?accesstoken=" + Global.ACCESSTOKEN);
		fragment.setArguments(b);
		// replace swaps out any earlier fragment, so repeated index() calls leave one page in
		// R.id.content.
		getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Configuration.LOGIN_SUCCEED) {
			index();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void getValus(int requestCode, String result) {
		if (requestCode == Configuration.LOGIN_ERROR) {
			index();
		} else if (requestCode == Configuration.SELECT_USERFLAG) {
			finish();
			startActivity(new Intent(this, LoginActivity.class));
		}
	}
}
