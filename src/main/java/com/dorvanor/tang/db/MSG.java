/*
 * Holds a lazily created singleton. When it is first created, it starts an AsyncTask that fetches
 * update information over HTTP and copies the parsed fields into static strings such as
 * update_addr and ver. setcontext must be called before getInstance, because the background step
 * reads the app version through msgcontext. setMSG drops the singleton, so the next getInstance
 * builds a new one and fetches again. MyThread fills in the content of one entry in msgs and then
 * asks the registered fragment to refresh.
 */
package com.dorvanor.tang.db;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvanor.DialerFragment;
import com.dorvanor.tang.set.HttpUtils;
import com.dorvanor.tang.set.UserConfig;
import com.dorvanor.utils.Log2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MSG {
	private static Context msgcontext ;
	public List<MSGEntity> msgs = new ArrayList<MSGEntity>() ;
	public static final String RESULT = "result",UPDATE_ADDR = "update_addr",SERVICE_PHONE = "service_phone";
	public static final String SYSLIST = "syslist",SYSLIST_ID = "id",SYSLIST_CONTENT = "content",SYSLIST_TITLE = "title" ;
	public static String update_addr = "",message = "",ver = "",size = "",date = "",errmsg = "";
	public static int fuckyou;
	private HttpUtils http ;
	public int result ;
	public String service_phone = "";
	private static MSG msg = null ;
	private DialerFragment fragment ;

	public class MSGEntity {
		public int id ;
		public String title ;
		public String content ;
		public String msg ;
	}

	public static void setcontext(Context mcontext){
		msgcontext = mcontext;
	}

	/**
	 * Only the first call, or the first call after setMSG, starts the fetch; later calls return
	 * the same object.
	 */
	public synchronized static MSG getInstance() {
		if(null == msg) {
			msg = new MSG() ;
			//--------------获取更新地址
			msg.new MSGTask().execute("getmsg");
		}
		return msg;
	}
	
	public void setMSG() {
		msg = null;
	}
	
	private MSG() {
		
	}

	public void setFragment(DialerFragment fragment) {
		this.fragment = fragment;
	}

	private class MyThread implements Runnable {
		int id ,index;
		DialerFragment fragment;
		UserConfig config ;
		public MyThread(UserConfig config,int id,int index,DialerFragment fragment){
			this.config = config;
			this.id = id;
			this.index = index;
			this.fragment = fragment;
			// Each new MyThread replaces the shared http field of the outer object.
			http = new HttpUtils();
		}

		@Override
		public void run() {
			String[] keys = new String[]{"pv","v","id"};
			String[] value = new String[] { config.pv,config.v,id + "" };
			String str = http.getJson("http://mob.dialer.example:8899/getmsg", keys, value, 0);
			if (str == null) return;
			MSGEntity mm = msg.msgs.get(index);
			JSONObject j = null ;
			try {
				j = new JSONObject(str);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mm.content = j.optString("content",null);
			msg.msgs.set(index, mm) ;
			if(fragment!=null)
				fragment.setTextView();
		}
	}

	private class MSGTask extends AsyncTask<String, String, String> {
		private static final String TAG = "MSGTask";
		MSG msg ;
		UserConfig config ;
		MSGEntity m ;
		@Override
		protected String doInBackground(String... str) {
			config = UserConfig.getInstance();
			http = new HttpUtils();
			String[] keys = new String[]{"pv","v"};
			String v = config.getv(msgcontext);
			String[] value = new String[] { config.pv,v };
			Log2.i(TAG, value[0]+"===="+value[1]);
			return http.getJson("http://biz.dialer.example/updateapi.php", keys, value, 0);
		}

		@Override
		protected void onPostExecute(String result) {
			msg = MSG.getInstance();
			JSONObject json;
			if(result!=null){
				try {
					json = new JSONObject(result);
					int errCode = json.optInt("err_code",-14);
					if(errCode != -14){
						json = json.getJSONObject("data");
						update_addr = json.optString("url");
						message = json.optString("des");
						date = json.optString("date");
						ver = json.optString("ver");
						size = json.optString("size");
						errmsg = json.optString("err_msg");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
	}
	
}
