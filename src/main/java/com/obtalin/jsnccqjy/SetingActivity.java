/*
 * Edits the saved server address. The field starts with LocalData's value; save trims the text,
 * stores it, points Global's base URL at it and closes the screen.
 */
package com.obtalin.jsnccqjy;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obtalin.jsnccqjy.common.LocalData;
import com.obtalin.jsnccqjy.core.request.Global;

/**
 * 服务器地址设置
 */
public class SetingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seting);
		final EditText ip = findViewById(R.id.ip);
		ip.setText(LocalData.getIp(this));
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String address = ip.getText().toString().trim();
				LocalData.saveIp(getApplicationContext(), address);
				// applyIp ignores an empty address, so clearing the field saves "" but keeps the
				// current base URL.
				Global.applyIp(address);
				finish();
			}
		});
	}
}
