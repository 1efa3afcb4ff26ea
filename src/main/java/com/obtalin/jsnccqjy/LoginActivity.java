/*
 * Lets the user pick one of two user types: each view saves its flag (1 or 2) through LocalData,
 * starts the matching main activity with that flag as the "userflag" extra, and closes this
 * screen.
 */
package com.obtalin.jsnccqjy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obtalin.jsnccqjy.common.LocalData;

/**
 * 选择用户类型: 1 普通用户, 2 管理用户
 */
public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		findViewById(R.id.vipUser).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select(1, VipMainActivity.class);
			}
		});
		findViewById(R.id.adminUser).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select(2, AdminMainActivity.class);
			}
		});
	}

	private void select(int userflag, Class<?> main) {
		LocalData.saveUserFlag(getApplicationContext(), userflag);
		Intent intent = new Intent(this, main);
		intent.putExtra("userflag", userflag);
		startActivity(intent);
		// Finishing takes this chooser off the back stack, so pressing back on the main screen
		// does not come back here.
		finish();
	}
}
