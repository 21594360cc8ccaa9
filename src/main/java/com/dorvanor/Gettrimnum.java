/*
 * Requests a verification SMS from a web API and reports the outcome as a toast. yanzhengma checks
 * the network first. A worker thread then sends the phone number, an agent id read from a raw
 * resource, and the code, parses err_code from the JSON reply, and passes the result to a handler.
 * The handler maps it to a message. On success the send time is stored in shared preferences under
 * "settime".
 */
package com.dorvanor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dorvanor.tang.db.Common;
import com.dorvanor.tang.set.HttpUtils;
import com.dorvanor.tang.set.source.NetWorkUtils;

import org.json.JSONObject;

//获取验证码
@SuppressLint("HandlerLeak")
public class Gettrimnum {

	private Context context;
	private Handler handler;
	private SharedPreferences share;
	private SharedPreferences.Editor editor;
	
	
	public Gettrimnum(Context ct){
		this.context = ct;
		share = ct.getSharedPreferences("yanzhengmashijian", Context.MODE_PRIVATE);
		editor = share.edit();
		// A Handler built without arguments binds to the constructing thread's Looper, so this
		// object must be created on a thread with a looper, such as the main thread; the toasts
		// then show there.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					Toast.makeText(context, "发送成功，请注意查收", Toast.LENGTH_LONG).show();
					break;
				case 1:
					Toast.makeText(context, "无短信模板", Toast.LENGTH_LONG).show();
					break;
				case 2:
					Toast.makeText(context, "非法操作", Toast.LENGTH_LONG).show();
					break;
				case 3:
					Toast.makeText(context, "发送失败，错误代码", Toast.LENGTH_LONG).show();
					break;
				default:
					Toast.makeText(context, "未知错误", Toast.LENGTH_LONG).show();
					break;
				}
				handler.removeCallbacks(mtd);
				super.handleMessage(msg);
			}
		};
	}
	
	private Runnable mrun;
	private Thread mtd;
	public void yanzhengma(final String num, final String yanzheng){
		
		if (!NetWorkUtils.isNetWorkAvailable(context)) {
			Toast.makeText(context, "网络连接失败!", Toast.LENGTH_SHORT).show();
		} else {
			
			mrun = new Runnable() {
				public void run() {
					HttpUtils http = new HttpUtils();
					// Starting at -1 means an unlisted err_code or a failed parse reaches the
					// handler's default toast; err_code 7, for example, sends -1.
					int what = -1;
					String agentid = Common.getValueForPro(context.getResources()
							.openRawResource(R.raw.aicall), context.getString(R.string.setting_reg_agent_id));
					String[] keys = { "phone", "agentid", "vcode", "time" } ;
					String[] values = { num, agentid, yanzheng, "2" } ;
					String re = http.getJson("http://api.example/msgapi.php", keys, values, 1);
					try {
						JSONObject job = new JSONObject(re);
						switch (job.getInt("err_code")) {
						case 0:
							what = 0 ;
							handler.sendMessage(handler.obtainMessage(what));
							
							// Only err_code 0 records the time, in milliseconds, and commit writes
							// it synchronously on this worker thread.
							long settime = System.currentTimeMillis();
							editor.putLong("settime", settime);
							editor.commit();
							break;
						case 1:
							what = 1 ;
							handler.sendMessage(handler.obtainMessage(what));
							break;
						case 2:
							what = 2 ;
							handler.sendMessage(handler.obtainMessage(what));
							break;
						case 3:
							what = 3 ;
							handler.sendMessage(handler.obtainMessage(what));
							break;
						default:
							handler.sendMessage(handler.obtainMessage(what));
							break;
						}
					} catch (Exception e) {// 回复不是 JSON, 或没有回复(re 为 null)
						e.printStackTrace();
						handler.sendMessage(handler.obtainMessage(what));
					}
				}
			};
			
			mtd = new Thread(mrun);
			mtd.start();

		}
	}

}
