/*
 * Sets up the process at launch: crash reporting, push messaging and StrictMode, then a launcher
 * shortcut once, then shared objects. Further loading is queued on a Handler made here, so those
 * steps run in order on the main looper after onCreate returns, while contacts load on a separate
 * thread. setCallsLogs moves call logs from the Linphone core into CallsLogDB, normalizing each
 * number. It needs the handler, which onCreate creates before calling it.
 */
package com.dorvanor;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import cn.jpush.android.api.JPushInterface;

import com.tencent.bugly.crashreport.CrashReport;
import com.dorvanor.tang.db.CallsLogDB;
import com.dorvanor.tang.db.CallsLogUtils;
import com.dorvanor.tang.db.ContactDB;
import com.dorvanor.tang.db.MSG;
import com.dorvanor.tang.set.UserConfig;
import com.dorvanor.utils.PreloadingLogo;

import java.util.Arrays;
import java.util.List;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCallLogImpl;

public class App extends Application{


	private CallsLogDB db;
	private ContactDB contactdb;
	private Handler handler; 
	private SharedPreferences share;

	private String call_num;
	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		CrashReport.initCrashReport(this,"YOUR_BUGLY_APP_ID", true);
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
		// StrictMode exists from API 9, one above FROYO. The VM policy kills the process on a
		// leaked SQLite object instead of only logging it.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){ 
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads()
					.detectDiskWrites()
					.detectNetwork()
					.penaltyLog()
					.build());

			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects()
					.penaltyLog()
					.penaltyDeath()
					.build()); 

		} 
		LinphoneActivity.isfirst=true;
		super.onCreate();
		share=PreferenceManager.getDefaultSharedPreferences(this);

		// A value of 0 means the shortcut was never requested. Storing 1 after the broadcast
		// limits it to one attempt for as long as the preferences last.
		int fast=share.getInt(getString(R.string.pref_create_fast_key), 0);
		if(fast==0){
			addShortcut();
			share.edit().putInt(getString(R.string.pref_create_fast_key), 1).commit();
		}

		db = new CallsLogDB(this);
		contactdb=ContactDB.Instance();
		contactdb.setContext(getApplicationContext());
		handler = new Handler();
		// This is queued before the runnable that reads db.getAllCallsLog. On the same looper, the
		// core's logs are therefore moved into the database before CallsLogUtils gets the list.
		setCallsLogs();
		MSG.setcontext(getApplicationContext());
		

		handler.post(new Runnable() {
			@Override
			public void run(){
				new PreloadingLogo(getApplicationContext());
			}
		});

		handler.post(new Runnable() {
			@Override
			public void run() {
				
				MSG.getInstance();
			}
		});


		handler.post(new Runnable() {
			@Override
			public void run() {
				UserConfig.getInstance().getUserConfig(getApplicationContext());
			}
		});


		handler.post(new Runnable() {
			@Override
			public void run() {
				CallsLogUtils.instance().setCallsLogs(db.getAllCallsLog());
			}
		});

		new Thread(){
			public void run(){
				contactdb.setContact(0, 50);
			};
		}.start();
	}


	public synchronized void setList(){
		setCallsLogs();
	}
	/**
	 * The lock only covers the queuing. The import runs later on the handler's looper, and it is
	 * skipped, leaving the logs in the core, if LinphoneManager has no instance yet.
	 */
	public synchronized void setCallsLogs() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(LinphoneManager.isInstanciated())
					initLogsLists(Arrays.asList(LinphoneManager.getLc().getCallLogs()));
			}
		});

	}
	private synchronized void initLogsLists(List<LinphoneCallLog> lcl) {
		String[] contactName = new String[lcl.size()];

		String username;
		for (LinphoneCallLog log : lcl) {
			username = getCorrespondentDisplayName(log);

			for (int i = 0; i < contactName.length; i++) {
				if (contactName[i] == null || contactName[i].equals(username)) {
					contactName[i] = username;
					break;
				}
			}	
			// Worked cases: 013800001111 becomes 13800001111, and 0108... stays as it is. 00000000
			// becomes -1. 51208888 becomes 8888 and then 08888. 2345 becomes 02345.
			String number= getCorrespondentDisplayName(log);
			if(number.startsWith("01")&&!number.startsWith("010"))
				number=number.substring(1);
			else if("00000000".equals(number)){
				number="-1";
			}else if(number.startsWith("5120")){
				number=number.substring(4);
			}
			if(!number.startsWith("1")&&!number.startsWith("0")&&!"-1".equals(number))
				number="0"+number;
			String name=ContactDB.Instance().getName(number);
			// insert2 yields -1 on failure, so a log is removed from the core only after its row
			// is written. The timestamp and duration are stored as text.
			int i=(int)db.insert2(new String[]{"number","date","duration","type","name","numbertype"}, new String[]{number,((LinphoneCallLogImpl)log).getTimestamp()+"",((LinphoneCallLogImpl)log).getCallDuration()+"",((LinphoneCallLogImpl)log).getType(),name,"2"});
			if(i!=-1)LinphoneManager.getLc().removeCallLog(log);
		}
	}


	/**
	 * Uses the caller for incoming calls and the callee otherwise. Returns the bare username when
	 * the only_display_username_if_unknown resource is true and the URI is a SIP address;
	 * otherwise it returns the whole URI.
	 */
	private String getCorrespondentDisplayName(LinphoneCallLog log) {
		LinphoneAddress address;
		if (log.getDirection() == CallDirection.Incoming) {
			address = log.getFrom();
		} else {
			address = log.getTo();
		}

		LinphoneUtils.findUriPictureOfContactAndSetDisplayName(address, getContentResolver());
		String displayName = null;
		String sipUri = address.asStringUriOnly();
		if (displayName == null) {
			if (this.getResources().getBoolean(R.bool.only_display_username_if_unknown) && LinphoneUtils.isSipAddress(sipUri)) {
				displayName = LinphoneUtils.getUsernameFromAddress(sipUri);
			}else {
				displayName = sipUri;
			} 
		}
		return displayName;
	}

	/**
	 * Holds a number for other components that reach it through the Application. It is null until
	 * set.
	 */
	public void setCallNum(String call) {
		call_num=call;
	}
	public String getCallNum() {
		return call_num;
	}

	/**
	 * Asks the launcher, through the legacy INSTALL_SHORTCUT broadcast, to add an icon that starts
	 * LinphoneLauncherActivity. Launchers that do not handle that action ignore it.
	 */
	private void addShortcut(){
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

		//快捷方式的标题 
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name)); 
		shortcut.putExtra("duplicate", false); //不允许重复创建

		//指定当用户点击快捷方式时，启动哪个Activity 
		Intent shortIntent = new Intent(Intent.ACTION_MAIN);
		shortIntent.setClassName(this, LinphoneLauncherActivity.class.getName());

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortIntent); 

		//快捷方式的图标 
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.logo_linphone_57x57); 
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes); 
		sendBroadcast(shortcut); 
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// This is only a hint, and the runtime may skip collection.
		System.gc();
	}

}
