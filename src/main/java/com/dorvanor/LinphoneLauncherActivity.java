/*
 * Forwards any launch extras to LinphoneActivity and finishes at once, so only the main screen
 * stays in the task.
 */
package com.dorvanor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 启动入口：打开主界面（带上启动时的参数）后关闭自己
 */
public class LinphoneLauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, LinphoneActivity.class);
		// Extras are copied only when the launching intent has some.
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		startActivity(intent);
		finish();
	}
}
