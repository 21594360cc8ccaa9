/*
 * Shows one of two web pages in a WebView: the account-history page or the call-record page,
 * chosen by the "type" argument. The stored phone and uid are appended to the page's URL as query
 * parameters. A progress dialog is shown when the view is built, reshown on each page start and
 * dismissed on each page finish and in onDestroyView. The latest instance is kept in a static
 * field and returned by getInstance.
 */
package com.dorvanor.tang.set.source;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvanor.FragmentsAvailable;
import com.dorvanor.LinphoneActivity;
import com.dorvanor.R;

@SuppressLint("SetJavaScriptEnabled")
public class SettingQuery extends Fragment {

	/**
	 * Overwritten on every onCreate, so getInstance returns the most recently created fragment, or
	 * null before any has been created.
	 */
	private static SettingQuery settingQuery;
	/**
	 * Values of the "type" argument; 0 or a missing argument sends the user back to settings.
	 */
	public static final int TYPE_CHONGZHI = 1;
	public static final int TYPE_HUADAN = 2;

	private View view;
	private WebView webview;
	private TextView title;
	private SharedPreferences share;
	public ProgressDialog dialog;
	private String phone;
	private int uid;
	private String url = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settingQuery = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// When offline the user is sent back to settings, but the view is still built and returned
		// below.
		if (!NetWorkUtils.isNetWorkAvailable(getActivity())) {
			Toast.makeText(getActivity(), "网络连接失败,请检查你的网络!", Toast.LENGTH_LONG)
					.show();
			LinphoneActivity.instance().changeCurrentFragment(
					FragmentsAvailable.SETTINGS, null);
		} 

		view = inflater.inflate(R.layout.zc_webcanvas, container, false);
		webview = (WebView) view.findViewById(R.id.settingcontent2_dialog2_webview);

		title = (TextView) view.findViewById(R.id.zc_webcanvas_title);
		
		webview.requestFocus();

		WebSettings web = webview.getSettings();
		web.setJavaScriptEnabled(true);
		web.setDefaultTextEncodingName("UTF-8");

		// Shown before any page is requested; setCancelable lets the back key dismiss it.
		dialog = ProgressDialog.show(getActivity(), "", "正在加载，请稍候...");

		dialog.setCancelable(true);

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// tel: links are swallowed, everything else loads in place
				if (!(url.indexOf("tel:") < 0)) {
				}
				 else {
					view.loadUrl(url);
				 }
				// Returning true tells the WebView the client handled the navigation, so only the
				// explicit loadUrl call above loads a page.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				dialog.dismiss();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				super.onPageStarted(view, url, favicon);
				// Shown again on every page start, including redirects and in-page navigation, and
				// hidden in onPageFinished.
				dialog.show();
			}
		});

		share = PreferenceManager.getDefaultSharedPreferences(getActivity());
		phone = share.getString(getString(R.string.pref_username_key), "");
		// uid defaults to 0 when no registration id has been stored.
		uid = share.getInt(getString(R.string.setting_reg_uid), 0);
		// getArguments must not be null, so the fragment has to be created with a Bundle.
		int type = getArguments().getInt("type", 0);
		switch (type) {
		case 0:
			// error
			LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.SETTINGS, null);
			return view;
		case SettingQuery.TYPE_CHONGZHI:
			// 充值
			url = getString(R.string.string_chongzhi_url);
			title.setText("账户流水");
			break;
			
		case SettingQuery.TYPE_HUADAN:
			// 话单查询
			url = getString(R.string.string_huadan_uri);
			title.setText("话单查询");
			break;
		default:
			return view; // 不认识的 type：没有网址可加载
		}

		// For example, phone "123" and uid 45 give the suffix "?phone=123&uid=45", with the values
		// inserted as they are.
		url += "?phone=" + phone + "&uid=" + uid;
		webview.loadUrl(url);

		return view;
	}

	@Override
	public void onDestroyView() {
		dialog.dismiss(); // 离开页面时关掉加载对话框
		super.onDestroyView();
	}

	public static SettingQuery getInstance() {
		return settingQuery;
	}
}
