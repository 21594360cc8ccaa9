/*
 * Hosts the registration and login flow: on first creation it places a GenericLoginFragment in the
 * container, and the forgot-password link opens ForgetPwdActivity. The static instance lets other
 * code reach this activity to start the SIP login and to close it with RESULT_OK.
 */
package com.dorvanor.setup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.dorvanor.R;
import com.dorvanor.tang.set.SipLoginManager;

/**
 * 注册向导：盖在主界面之上，注册并充值成功后 Tofinish() 关闭，露出主界面
 */
public class SetupActivity extends FragmentActivity implements View.OnClickListener {
	private static SetupActivity instance;

	public static SetupActivity instance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before anything else and cleared in onDestroy, so instance() returns null while no
		// wizard is alive.
		instance = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup);

		// On recreation the fragment manager restores the fragment itself; adding it again would
		// stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragmentContainer, new GenericLoginFragment())
					.commit();
		}
		findViewById(R.id.forget_pwd).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.forget_pwd) {
			startActivity(new Intent(this, ForgetPwdActivity.class));
		}
	}

	/**
	 * Each call hands the credentials to a new SipLoginManager bound to this activity.
	 */
	public void genericLogIn(String username, String password, String domain, int uid) {
		new SipLoginManager(this).genericLogIn(username, password, domain, uid);
	}

	public void Tofinish() {
		setResult(RESULT_OK);
		finish();
	}
}
