/*
 * Settings screen: the fragment inflates the settings layout, registers itself as click listener
 * on its entry views, and dispatches each click by view id. Before each dispatch it reads the
 * saved account uid from default preferences. A uid of 0 counts as an unbound number and gates
 * several entries behind a toast or confirm dialog. Entries either open a titleless DialogFragment
 * or ask LinphoneActivity to switch its current fragment, and a type value picks the query or help
 * variant. The exit entry clears stored credentials and preferences, stops push and exits the
 * activity. login is a separate check of phone and password input fields.
 */
package com.dorvanor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.dorvanor.tang.db.MSG;
import com.dorvanor.tang.set.DialogManager;
import com.dorvanor.tang.set.UserConfig;
import com.dorvanor.tang.set.source.SettingBackpwd;
import com.dorvanor.tang.set.source.SettingCallSet;
import com.dorvanor.tang.set.source.SettingChangeNum;
import com.dorvanor.tang.set.source.SettingChangeUser;
import com.dorvanor.tang.set.source.SettingHelp;
import com.dorvanor.tang.set.source.SettingNumQuery;
import com.dorvanor.tang.set.source.SettingOther;
import com.dorvanor.tang.set.source.SettingRecomm;
import com.dorvanor.tang.set.source.SettingReg;
import com.dorvanor.tang.set.source.SettingRetakePwd;
import com.dorvanor.tang.set.source.Settingqiandao;
import com.dorvanor.tang.set.source.Updatefragment;
import com.dorvanor.utils.ButtonListener;
import com.dorvanor.utils.DialogNotification;
import com.dorvanor.utils.Log2;

@SuppressLint("NewApi") public class Setting_layoutFragment extends Fragment implements View.OnClickListener{
private View v;
private TextView back,up,upi;
private UserConfig config;
private Bundle bundle;
private View qiandaolayout,setchongzhi;
/**
 * Refreshed from preferences on every click. 0, which is also the default when no uid is stored,
 * means no number is bound.
 */
private int uid;
private SharedPreferences share;
private SharedPreferences.Editor editor;
private static final String TAG="Setting_layoutFragment";
	private View reg,resetlogin,resetnum,chong,nquery,mquery,hquery,callset,showset,backpwd,changepwd,help,tuijian,kefu,zaixian,about,exit,guanfang,chongzhi,zhifei;
	private DialogManager dm;
	private MSG msg;
	private DialogNotification dialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		  // Inflated with no parent, so the layout root's layout_ attributes are not applied.
		  v = inflater.inflate(R.layout.setting_layout, null);
		  initView(v);
		return v;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set up in onCreate, which the fragment lifecycle runs before onCreateView, so share, dm,
		// config and editor exist before any click reaches onClick.
		share = PreferenceManager.getDefaultSharedPreferences(getActivity());	
	msg = MSG.getInstance();
		dm = new DialogManager(getActivity());
		config = UserConfig.getInstance();
		editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Read on every click, so a uid stored elsewhere in the meantime is seen on the next click
		// without rebuilding the screen.
		uid = share.getInt(getString(R.string.setting_reg_uid), 0);
		switch (id) {
		case R.id.back:
			LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.HISTORY, null);
			break;
		case R.id.qiandaolayout:
			Settingqiandao qian = new Settingqiandao();
			// STYLE_NO_TITLE with theme 0 drops the title bar and keeps the default dialog theme.
			// The dialog entries below repeat this before show, each with a tag.
			qian.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			qian.show(getActivity().getSupportFragmentManager(), "qiandao");
			break;
		case R.id.setting_reg:
			SettingReg set = new SettingReg();
			set.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			set.show(getActivity().getSupportFragmentManager(), "reg");
			break;
		case R.id.setting_resetlogin:
			// An unbound account gets a toast, and the break leaves the switch before any dialog
			// is created. The other account entries repeat this guard, while backpwd and changepwd
			// use a confirm dialog instead.
			if (uid==0) {
				Toast.makeText(getActivity(), "你的号码还未绑定!", Toast.LENGTH_LONG).show();
				break;
			}
			SettingChangeUser su = new SettingChangeUser();
			su.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			su.show(getActivity().getSupportFragmentManager(), "user");
			break;
		case R.id.setting_resetnum:
			if (uid==0) {
				Toast.makeText(getActivity(), "你的号码还未绑定!", Toast.LENGTH_LONG).show();
				break;
			}
			SettingChangeNum sc = new SettingChangeNum();
			sc.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			sc.show(getActivity().getSupportFragmentManager(), "num");
			break;
		case R.id.setting_chong:
			if (uid==0) {
				Toast.makeText(getActivity(), "你的号码还未绑定!", Toast.LENGTH_LONG).show();
				break;
			}
			// Passes an empty Bundle, while the back entry and the message entries pass null.
			LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.SET_CHONGZHIKA, new Bundle());
			break;
		case R.id.settingchongzhi:
			Chargefragment charge = new Chargefragment();
			break;
		case R.id.setting_nquery:
			if (uid==0) {
				Toast.makeText(getActivity(), "你的号码还未绑定!", Toast.LENGTH_LONG).show();
				break;
			}
			SettingNumQuery query = new SettingNumQuery();
			query.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			query.show(getActivity().getSupportFragmentManager(), "numquery");
			break;
		case R.id.setting_mquery:
			if (uid==0) {
				Toast.makeText(getActivity(), "你的号码还未绑定!", Toast.LENGTH_LONG).show();
				break;
			}	
			bundle = new Bundle();
			// type picks the query variant inside SET_QUERY: 1 here, 2 for the hquery entry.
			bundle.putInt("type", 1);
			LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.SET_QUERY, bundle);		
			break;
		case R.id.setting_hquery:
			if (uid==0) {
				Toast.makeText(getActivity(), "你的号码还未绑定!", Toast.LENGTH_LONG).show();
				break;
			}	
			bundle = new Bundle();
			bundle.putInt("type", 2);
			LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.SET_QUERY, bundle);			
			break;
		case R.id.setting_callset:
			SettingCallSet callSet = new SettingCallSet();
			callSet.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			callSet.show(getActivity().getSupportFragmentManager(), "callset");
			break;
		case R.id.setting_shownum:
			SettingOther other = new SettingOther();
			other.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			other.show(getActivity().getSupportFragmentManager(), "other");
			break;
		case R.id.setting_backpwd:
			if (uid==0) {
				dm.createDialogForConfirm("尚未注册绑定号码!请先注册绑定").show();
				break;
			}
			SettingBackpwd backPwd = new SettingBackpwd();	
			backPwd.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			backPwd.show(getActivity().getSupportFragmentManager(), "backPwd");
			break;
		case R.id.setting_tuijian:
			SettingRecomm recomm = new SettingRecomm();
			recomm.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			recomm.show(getActivity().getSupportFragmentManager(), "recomm");
			break;
		case R.id.setting_changepwd:
			if (uid==0) {
				dm.createDialogForConfirm("尚未注册绑定号码!请先注册绑定").show();
				break;
			}
			SettingRetakePwd retakePwd = new SettingRetakePwd();
			retakePwd.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			retakePwd.show(getActivity().getSupportFragmentManager(), "retakePwd");
			break;
		case R.id.setting_zhifei:
			LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.SET_MES, null);
			break;
		case R.id.setting_chongzhi:
			// zhifei, chongzhi and help all switch to the same SET_MES fragment.
			LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.SET_MES, null);
			break;
		case R.id.setting_help:
			LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.SET_MES, null);
			break;
		case R.id.setting_kefu:
			// The toast shows even when the number is empty. Only a non-empty number opens the
			// dialer, and ACTION_DIAL only fills in the number without placing the call.
			Toast.makeText(getActivity(), "示例通讯客服热线是 :"+LinphoneActivity.kefu, Toast.LENGTH_LONG).show();
			if(!LinphoneActivity.kefu.equals("")){
				Intent inTent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+LinphoneActivity.kefu));
				startActivity(inTent);	
			}
			break;
		case R.id.setting_zaixian:
			// A null or empty MSG.ver counts as no newer version. Any other value offers the
			// update behind a confirm dialog.
			if (MSG.ver==null||MSG.ver.equals("")) {
				Toast.makeText(getActivity(), "当前已是最新版本!", Toast.LENGTH_SHORT).show();
			}else {
				// Kept in a field so the listener callbacks below can dismiss the dialog shown
				// here.
				dialog = new DialogNotification(getActivity(), "提示", "确定升级下载？");
				dialog.setButtonListener(new ButtonListener() {
					
					@Override
					public void onClickConfirm() {
						Updatefragment update = new Updatefragment();
						update.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
						update.show(getActivity().getSupportFragmentManager(), "recomm");
						dialog.dismiss();
					}
					
					@Override
					public void onClickCancel() {
						dialog.dismiss();						
					}
				});
				dialog.show();
			}
			break;
		case R.id.setting_uri:
			// Opens the in-app web view activity and passes the site address in the url extra.
			Intent intent = new Intent(getActivity(), WebViewofguanggao.class);
			intent.putExtra("url", "http://vendor-site.example/");
			System.out.println("正在打开的网站+++++"+"http://vendor-site.example/");
			startActivity(intent);
			break;
		case R.id.setting_about:
			SettingHelp about = new SettingHelp();
			bundle = new Bundle();
			// SettingHelp gets type 0 through its arguments, while the query screens get their
			// Bundle through changeCurrentFragment.
			bundle.putInt("type", 0);
			about.setArguments(bundle);
			about.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			about.show(getActivity().getSupportFragmentManager(), "about");
			break;		
		case R.id.setting_exit:
			dialog =new DialogNotification(getActivity(), "温馨提示", "确定退出软件？");
			dialog.setButtonListener(new ButtonListener() {
				
				@Override
				public void onClickConfirm() {
					// Clears the in-memory credentials first. The stored uid is then reset to 0,
					// so later clicks see an unbound number; the first-launch flag is set to false
					// and extra accounts to -1. commit writes synchronously before push stops and
					// the activity exits.
					config.setPhone("");
					config.pwd = "";
					config.uid = "";
					editor.putInt(getString(R.string.setting_reg_uid), 0);
					editor.putBoolean(getString(R.string.first_launch_suceeded_once_key), false);
					editor.putBoolean(getString(R.string.first_launch_suceeded_once_key), false);
					editor.putInt(getString(R.string.pref_extra_accounts), -1);
					editor.commit();
					JPushInterface.stopPush(getActivity().getApplicationContext());
					LinphoneActivity.isfirst = true;
					LinphoneActivity.instance().exit();
					dialog.dismiss();
				}
				
				@Override
				public void onClickCancel() {
					dialog.dismiss();
				}
			});
			dialog.show();
			break;
		default:
			break;
		}
		
	}
	private void initView(View view) {
		// Each id must exist in setting_layout; otherwise findViewById returns null and
		// setOnClickListener throws.
		qiandaolayout=view.findViewById(R.id.qiandaolayout);
		qiandaolayout.setOnClickListener(this);
		setchongzhi = view.findViewById(R.id.settingchongzhi);
		setchongzhi.setOnClickListener(this);
		back = (TextView)view.findViewById(R.id.back);
		back.setOnClickListener(this);
		reg = view.findViewById(R.id.setting_reg);
		reg.setOnClickListener(this);
		resetlogin = view.findViewById(R.id.setting_resetlogin);
		resetlogin.setOnClickListener(this);
		resetnum = view.findViewById(R.id.setting_resetnum);
		resetnum.setOnClickListener(this);
		chong = view.findViewById(R.id.setting_chong);
		chong.setOnClickListener(this);
		nquery = view.findViewById(R.id.setting_nquery);
		nquery.setOnClickListener(this);
		mquery = view.findViewById(R.id.setting_mquery);
		mquery.setOnClickListener(this);
		hquery = view.findViewById(R.id.setting_hquery);
		hquery.setOnClickListener(this);
		callset = view.findViewById(R.id.setting_callset);
		callset.setOnClickListener(this);
		showset = view.findViewById(R.id.setting_shownum);
		showset.setOnClickListener(this);
		backpwd = view.findViewById(R.id.setting_backpwd);
		backpwd.setOnClickListener(this);
		changepwd = view.findViewById(R.id.setting_changepwd);
		changepwd.setOnClickListener(this);
		zhifei = view.findViewById(R.id.setting_zhifei);
		zhifei.setOnClickListener(this);
		chongzhi = view.findViewById(R.id.setting_chongzhi);
		chongzhi.setOnClickListener(this);
		help = view.findViewById(R.id.setting_help);
		help.setOnClickListener(this);
		tuijian = view.findViewById(R.id.setting_tuijian);
		tuijian.setOnClickListener(this);
		kefu = view.findViewById(R.id.setting_kefu);
		kefu.setOnClickListener(this);
		zaixian = view.findViewById(R.id.setting_zaixian);
		zaixian.setOnClickListener(this);
		guanfang = view.findViewById(R.id.setting_uri);
		guanfang.setOnClickListener(this);
		about = view.findViewById(R.id.setting_about);
		about.setOnClickListener(this);
		exit = view.findViewById(R.id.setting_exit);
		exit.setOnClickListener(this);
		// up is looked up but gets no text; only upi is set, to the installed versionName.
		up = (TextView)view.findViewById(R.id.setting_up);
		upi = (TextView)view.findViewById(R.id.setting_upi);
		// If the package is not found, upi keeps its layout text. The update address is only
		// logged when it is non-empty.
		try {
			upi.setText(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0)
					.versionName);
			if(MSG.update_addr!=null && !"".equals(MSG.update_addr)) { //更新地址不能为空
				Log2.i(TAG, "url:"+MSG.update_addr);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		
	}
	/**
	 * return 0 success
	 * */
	public int login(EditText et_phone,EditText et_pwd,EditText et_confirmpwd) {
		// Fetched locally through getInstance, shadowing the field set in onCreate.
		UserConfig config = UserConfig.getInstance();
		// Stays -1 unless every check passes. The first failed check shows one toast and turns on
		// touch focus for the field at fault, and the later checks are skipped.
		int result=-1;
		// An already bound account, meaning non-empty phone and uid in UserConfig, stops
		// validation before any field is read.
		if (!config.phone.equals("")&&!config.uid.equals("")) {
			Toast.makeText(getActivity(), "手机已绑定，如有必要请更改绑定！", Toast.LENGTH_SHORT).show();
		}
		else if (et_phone.getText().toString().trim().equals("")) {
			Toast.makeText(getActivity(), "号码为空，请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			et_phone.setFocusableInTouchMode(true);
		}
		//手机号码判断
		else if (et_phone.getText().toString().charAt(0) != '1') {
			// Reached when the untrimmed text starts with anything other than '1', so a leading
			// space fails here even though the empty check trimmed it.
			Toast.makeText(getActivity(), "请输入您正确的手机号码\n注意：手机号码请不要加0", Toast.LENGTH_SHORT).show();
			et_phone.setFocusableInTouchMode(true);
		}
		else if (et_phone.getText().toString().trim().length() != 11) {
			// Length is counted after trimming: a '1' followed by ten digits passes, while a
			// leading 0 already failed the check above.
			Toast.makeText(getActivity(), "请输入您正确的手机号码\n号码长度不对！", Toast.LENGTH_SHORT).show();
			et_phone.setFocusableInTouchMode(true);
		}
		else if (et_pwd.getText().toString().trim().equals("")) {
			Toast.makeText(getActivity(), "请输入您的密码!", Toast.LENGTH_SHORT).show();
			et_pwd.setFocusableInTouchMode(true);
		}
		else if (et_confirmpwd.getText().toString().trim().equals("")) {
			Toast.makeText(getActivity(), "请确认您的密码!", Toast.LENGTH_SHORT).show();
			et_confirmpwd.setFocusableInTouchMode(true);
		}
		else if (!et_pwd.getText().toString().equals(et_confirmpwd.getText().toString())) {
			// The passwords are compared untrimmed, so a trailing space in only one field makes
			// them differ.
			Toast.makeText(getActivity(), "两次输入的号码不一致！", Toast.LENGTH_SHORT).show();
			et_confirmpwd.setFocusableInTouchMode(true);
		}else {
			result=0;
		}
		return result;		
	}
	
}
