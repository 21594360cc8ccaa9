/*
 * Daily check-in dialog that lets the user check in once per calendar day. The date of the last
 * successful check-in is kept in default shared preferences under "qiandaotime" and compared with
 * today's yyyy-MM-dd text to decide whether the button is enabled. A tap starts a worker thread
 * that posts the uid, the encrypted password and an MD5 code. For server codes 0 and 3 it records
 * today's date. It then hands a message to the Handler, which shows the toast and resets the
 * button on the UI thread.
 */
package com.dorvanor.tang.set.source;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorvanor.R;
import com.dorvanor.tang.set.HttpUtils;
import com.dorvanor.tang.set.MD5;
import com.dorvanor.tang.set.Misc;
import com.dorvanor.tang.set.UserConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class Settingqiandao extends DialogFragment {
	private View view;
	protected static final String TAG = "Settingqiandao";
	private Button okbt;
	/**
	 * Worker thread of the latest check-in request; a new one is created on each tap.
	 */
	private Thread td;
	private Runnable runnable;
	/**
	 * Bridges the worker thread back to the UI thread; message what 1, 3 or 0 matches the outcome.
	 */
	private Handler handler;
	private SharedPreferences.Editor editor;
	private SharedPreferences share;
	/**
	 * Both dates are yyyy-MM-dd text, so equal strings mean the same local day; qiandaotime is
	 * "notime" when nothing is stored.
	 */
	private String qiandaotime,nowtime;
	/**
	 * Written by the worker thread before it sends a message, then read by the handler.
	 */
	private String err_msg;
	private ImageView rotate;
	private Animation operatingAnim;
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.qiandaopage, null);
		okbt = (Button) view.findViewById(R.id.qiandaobutton);
		rotate = (ImageView) view.findViewById(R.id.rotate2);
		// A linear interpolator keeps the spinning image at an even speed.
		operatingAnim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.qiandao);  
        LinearInterpolator lin = new LinearInterpolator();  
        operatingAnim.setInterpolator(lin);  
        rotate.startAnimation(operatingAnim); 
		share = PreferenceManager.getDefaultSharedPreferences(getActivity());
		editor = share.edit();
		qiandaotime = share.getString("qiandaotime", "notime");
		SimpleDateFormat formattime = new SimpleDateFormat("yyyy-MM-dd");  
        nowtime = formattime.format(new Date());
		
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// 1 is a new check-in, 3 passes the server's message through; 0 and any other
				// value only reset the button.
				switch (msg.what) {
				case 1:
					Toast.makeText(getActivity(),
							err_msg + ",你获得1元话费！",
							Toast.LENGTH_SHORT).show();

					break;
				case 3:
					Toast.makeText(getActivity(),err_msg,
							Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
				}
				
				// Every message, including the failure one, re-enables the button.
				okbt.setText("点我签到");
				okbt.setClickable(true);
				okbt.setBackgroundColor(Color.BLACK);

				super.handleMessage(msg);
			}

		};
		okbt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
					// Compares against the date read when the view was created.
					if(nowtime.equals(qiandaotime)){
						Toast.makeText(getActivity(),"今天已签到", Toast.LENGTH_LONG).show();
					}else{	
						okbt.setText("正在签到");
						okbt.setBackgroundColor(0xFFFF3333);
						okbt.setClickable(false);
						runqiandao();						
					}
			}
		});
		// On open, a check-in already stored for today disables the button.
		if(qiandaotime != null && qiandaotime.equals(nowtime)){
			okbt.setText("已签到");
			okbt.setClickable(false);						
			okbt.setBackgroundColor(0x40000000);
		}
		return view;
	}
	
	@SuppressLint("SimpleDateFormat")
	private void runqiandao(){
		runnable = new Runnable() {
			@Override
			public void run() {
				HttpUtils http = new HttpUtils();
				UserConfig config = UserConfig.getInstance();
				String uid = config.uid;
				String[] keys1 = { "uid", "pwd", "code", };
				String[] values1 = new String[3];
				values1[0] = config.uid;
				values1[1] = Misc.cryptDataByPwd(config.pwd);
				// The code field is the MD5 of the uid followed by a fixed suffix.
				values1[2] = MD5.toMD5(config.uid + "" + "<SIGN_SALT>");
				
				// getJson returns the reply text directly, so the request runs here on the worker
				// thread rather than on the UI thread.
				String more = http.getJson("http://biz.service.example/checkin.php", keys1,
						values1, 0);	
				JSONObject result;
				try {
					result = new JSONObject(more);
					int err_code = result.getInt("err_code");
					err_msg = result.getString("err_msg");
					// Both 0 and 3 store today's date so the check-in counts as done; other codes
					// store nothing and send no message.
					if (err_code == 0) {
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");  
						String nowTime = format.format(new Date());
						editor.putString("qiandaotime", nowTime);
						editor.commit();
						handler.sendEmptyMessage(1);						
					}if(err_code == 3){
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");  
						String nowTime = format.format(new Date());
						editor.putString("qiandaotime", nowTime);
						editor.commit();
						handler.sendEmptyMessage(3);
					}
				} catch (Exception e) { // 应答有误，或没有应答（more 为 null）
					e.printStackTrace();
					handler.sendEmptyMessage(0); // 按钮恢复“点我签到”
				}
			}
		};
		// The button was made unclickable before this call, so a second tap cannot start another
		// request while one is running.
		td = new Thread(runnable);
		td.start();
	}
}
