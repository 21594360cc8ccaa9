/*
 * Runs the screen for an outgoing network call. onCreate strips one leading zero from the dialed
 * number, then asks a call server through CallTask to place the call; on success it may play a
 * prompt tone. A PhoneReceiver registered with TelephonyManager follows the call state, and the
 * hang-up button ends the call through ITelephony. getimageurl shows ad images cached in the
 * "test5" preferences, while querypic fetches the current list on a background thread, updates
 * that cache and sends message 2 to the main-thread handler to redraw the ads. The first onPause
 * writes one call-log entry.
 */
package com.dorvanor;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvanor.tang.set.source.ITelephony;
import com.dorvanor.tang.db.CallsLogDB;
import com.dorvanor.tang.db.ContactDB;
import com.dorvanor.tang.set.HttpUtils;
import com.dorvanor.tang.set.JsonParser;
import com.dorvanor.tang.set.MD5;
import com.dorvanor.tang.set.Misc;
import com.dorvanor.tang.set.UserConfig;
import com.dorvanor.tang.set.source.NetWorkUtils;
import com.dorvanor.tang.set.source.PhoneUtils;
import com.dorvanor.ui.AvatarWithShadow;
import com.dorvanor.ui.Numpad;
import com.dorvanor.utils.Log2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InCallActivity2 extends FragmentActivity implements
		View.OnClickListener {
	/**
	 * Set in onCreate to the newest activity and read through instance(), for example from the
	 * hang-up handler to reach managr.
	 */
	private static InCallActivity2 instance;
	protected static final String TAG = "InCallActivity2";
	private boolean isAnimationDisabled;
	private boolean isStart;
	private String phone;
	private String sname;
	private TextView num;
	private TextView mic;
	private TextView name;
	private TextView speaker;
	private Chronometer time;
	private ImageView pause;
	private ImageView handup;
	private ImageView dialer;
	private Numpad numpad;
	private AvatarWithShadow image;
	private UserConfig config;
	private long start;
	/**
	 * Voice-call volume captured in onCreate, so the speaker toggle can restore it when the
	 * speakerphone is switched off.
	 */
	private static int currVolume=0;
	private CallsLogDB db;
	private MediaPlayer player;
	public TelephonyManager managr;
	private SharedPreferences share;
	public boolean isshow;
	private AudioManager audio;
	private Context context;
	private boolean play;
	/**
	 * Sent to the call server as the "echo" value; it is 1 when the show-number preference is on
	 * (default true), else 0.
	 */
	private int show_num = 0;// 显示号码
	public PhoneReceiver phon;
	private Handler handler;
	private ImageView yangshengqi;
	private ViewPager vp;
	private ViewGroup vg;
	/**
	 * Image URLs handed to Setguanggao; they are first filled from the cache by getimageurl and
	 * then replaced by querypic.
	 */
	public String[] url;
	public String[] adUrls;

	public SharedPreferences myShared;
	public SharedPreferences.Editor editor;
	private String uri;
	/**
	 * Background thread started by querypic; onDestroy and the handler remove it from the handler
	 * queue.
	 */
	private Thread td2;
	private Runnable mrunnable2;
	private Setguanggao set;

	@Override
	protected void onStop() {
		super.onStop();
	}

	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		context = this;
		// Runs on the main thread. Message 2 comes from querypic's worker thread once new ad URLs
		// are cached, and builds the ad pager on first use.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 2:
					if (url.length > 0) {
						if (set == null) {
							set = new Setguanggao(InCallActivity2.this, vp, vg);
						}
						set.setimage(uri, url);
					}
					break;
				}
				handler.removeCallbacks(td2);
				super.handleMessage(msg);
			}
		};

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.incall2);
		audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Read before any speaker change, so this is the volume the user had when the screen
		// opened.
		currVolume= audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		yangshengqi = (ImageView) findViewById(R.id.yangshengqi);
		/**
		 * 扬声器按钮
		 */
		yangshengqi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				yangshengqi.setBackgroundResource(0);
				// Toggle: switching off restores currVolume, switching on raises the voice stream
				// to its maximum, and the button image follows the new state.
				if (audio.isSpeakerphoneOn()) {
					audio.setSpeakerphoneOn(false);
					audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currVolume, 0);
					yangshengqi
							.setBackgroundResource(R.drawable.speaker_off_default);
				} else if (!audio.isSpeakerphoneOn()) {
					audio.setSpeakerphoneOn(true);
					audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
					yangshengqi
							.setBackgroundResource(R.drawable.speaker_off_over);

				}
			}
		});

		share = PreferenceManager.getDefaultSharedPreferences(this);
		boolean b = share
				.getBoolean(getString(R.string.pref_show_num_key), true); // 显示号码
		show_num = b ? 1 : 0;
		config = UserConfig.getInstance();
		
		//管理者
		managr = (TelephonyManager) InCallActivity2.this
				.getSystemService(Service.TELEPHONY_SERVICE);
		//监听
		phon = new PhoneReceiver(InCallActivity2.this);
		// Registered before the call request is sent; onDestroy and the hang-up path unregister it
		// with LISTEN_NONE.
		managr.listen(phon, PhoneStateListener.LISTEN_CALL_STATE);
		// Must come before the view lookups below (mic, speaker, dialer, num), which initView
		// fills in.
		initView();
		db = new CallsLogDB(InCallActivity2.this);
		phone = getIntent().getStringExtra("phone");
		// Drops one leading zero unless the number starts with 010: "013912345678" becomes
		// "13912345678", while "01012345678" is kept.
		if (phone.startsWith("01") && !phone.startsWith("010")) {
			phone = phone.substring(1);
		}

		// Without a network the screen closes right away and no request is sent.
		if (NetWorkUtils.isNetWorkAvailable(InCallActivity2.this)) {
			CallTask call = new CallTask(); //网络通话
			call.execute("111");
		} else {
			Toast.makeText(this, "网络连接失败,请检查你的网络!", Toast.LENGTH_SHORT).show();
			InCallActivity2.this.finish();
		}

		// When this resource flag is true, the numpad is shown and hidden without slide
		// animations.
		isAnimationDisabled = context.getResources().getBoolean(
				R.bool.pref_animation_enable_default);
		start = System.currentTimeMillis();// 开始记录时间

		mic.setEnabled(false);
		speaker.setEnabled(false);
		dialer.setEnabled(false);

		num.setText(phone);
		phon.settext(phone);
		// The third element of getAllOb is read as the contact list; the first contact whose
		// number matches supplies sname, which stays null if none matches.
		@SuppressWarnings("unchecked")
		List<Contact> datalist = (List<Contact>) ContactDB.Instance()
				.getAllOb()[2];
		for (Contact contact : datalist) {
			if (phone.equals(contact.num)) {
				sname = contact.name;
				break;
			}
		}

	}

	protected void onResume() {

		super.onResume();
		// sname is set in onCreate, so the name is ready on the first resume.
		name.setText(sname);
	};

	public void stopMusic() {

		// Only acts while a tone is marked as playing, so repeated calls from onCompletion,
		// hang-up and onDestroy release the player once.
		if (play) {
			play = false;
			if (player != null) {
				if (player.isPlaying()) {
					player.stop();
					player.reset();
				}
				player.release();
				player = null;
			}
			
			if (audio == null) {
				audio = (AudioManager) getSystemService(AUDIO_SERVICE);
			}
			// Undoes the MODE_IN_CALL set in onPostExecute before the tone starts.
			audio.setMode(AudioManager.MODE_NORMAL);
		}

	}


	public void onBackPressed() {
		// 禁用返回键
		return;
	}

	@Override
	protected void onDestroy() {

		if (td2!=null) {
			handler.removeCallbacks(td2);
		}

		// Tells the listener the screen is gone before it is unregistered and dropped.
		phon.activityDestroyed=true;
		managr.listen(phon, PhoneStateListener.LISTEN_NONE);
		phon = null;
		stopMusic();
		audio.setSpeakerphoneOn(false);
		super.onDestroy();
		System.gc();
	}

	protected void onPause() {
		super.onPause();

		// 记录电话到数据库
		if (!isStart) {
			isStart = true;
			handler.post(new Runnable() {
				public void run() {
					if (phone != null) {
						String number;
						if (phone.startsWith("01") && !phone.startsWith("010")) {
							number = phone.substring(1, phone.length());
						} else {
							number = phone;
						}

						String name = ContactDB.Instance().getName(number);
						db.insert(
								new String[] { "number", "date", "duration",
										"type", "name", "numbertype" },
								new String[] { number, start + "", "0", "2",
										name, "2" });
					}
				};
			});
		}
	};

	/**
	 * 点击事件
	 */
	public void onClick(View v) {
		int id = v.getId();
		// Only the hang-up id is handled here, although initView also registers mic, speaker,
		// pause and dialer.
		switch (id) {
		case R.id.incall2_hangUp: // 挂断按钮
			ITelephony iTelephony = PhoneUtils.getITelephony(managr);
			// Flagged before endCall, so the listener can tell this end came from the user.
			phon.isend = true;
			try {
				iTelephony.endCall();
				InCallActivity2.instance().managr.listen(phon,PhoneStateListener.LISTEN_NONE);
				stopMusic();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// The screen closes even if endCall throws a RemoteException.
			this.finish();
			break;
		}

	}

	private void initView() {
		num = (TextView) findViewById(R.id.incall2_num);
		mic = (TextView) findViewById(R.id.incall2_micro);// 麦克风
		mic.setOnClickListener(this);
		speaker = (TextView) findViewById(R.id.incall2_speaker);// 扬声器
		speaker.setOnClickListener(this);

		// The pager and its group are looked up before getimageurl, because Setguanggao is built
		// with them.
		vp = (ViewPager) findViewById(R.id.viewpager);
		vg = (ViewGroup) findViewById(R.id.viewGroup);
		getimageurl();
		// querypic uses myShared and editor, which getimageurl opens, so the order of these two
		// calls matters.
		querypic();

		pause = (ImageView) findViewById(R.id.incall2_pause);// 保持
		pause.setOnClickListener(this);
		handup = (ImageView) findViewById(R.id.incall2_hangUp);// 挂断
		handup.setOnClickListener(this);
		dialer = (ImageView) findViewById(R.id.incall2_dialer);// 拨号键盘
		dialer.setOnClickListener(this);
		time = (Chronometer) findViewById(R.id.incall2_timer);// 时间
		time.setVisibility(View.VISIBLE);
		image = (AvatarWithShadow) findViewById(R.id.incall2_image);// 图片
		numpad = (Numpad) findViewById(R.id.incall2_numpad);// 键盘
		name = (TextView) findViewById(R.id.incall2_name);

	}

	// 从服务器查询图片
	public void querypic() {

		mrunnable2 = new Runnable() {
			@Override
			public void run() {
				HttpUtils httpUtils = new HttpUtils();
				UserConfig config = UserConfig.getInstance();
				String[] keys = { "uid", "password", "code" };
				String[] values = new String[3];
				values[0] = config.uid;
				values[1] = Misc.cryptDataByPwd(config.pwd);
				// The sign value is the MD5 of the uid followed by a fixed string, as in CallTask.
				values[2] = MD5.toMD5(config.uid + "AUTH_SALT_PLACEHOLDER");

				String host = "http://ads.example/adapi.php";
				String s = httpUtils.getJson(host, keys, values, 1);
				JsonParser jsonParser = new JsonParser();

				Map<Object, Object> map = jsonParser.parserquerypic(s, 2);
				int savedSize = myShared.getInt("size", 0);
				if (map != null) {
					// err_code 1 and 2 are only logged; only 0 carries a "content" list of image
					// URLs and a "url" value.
					int errorCode = (Integer) map.get("err_code");
					uri = (String) map.get("url");
					if (errorCode == 1) {
						Log2.i(TAG, "账号好像有问题");
					}
					if (errorCode == 2) {
						Log2.i(TAG, "没有图片");
					}
					if (errorCode == 0) {
						@SuppressWarnings("unchecked")
						ArrayList<String> arrayList = (ArrayList<String>) map
								.get("content");
						int size = arrayList.size();
						url = new String[size];
						adUrls = new String[size];
						// ischange is reset first and set again whenever a slot is empty, differs
						// from the new URL, or the stored size differs. For example, a saved size
						// of 2 and a new list of 3 marks every slot changed.
						editor.putBoolean("ischange", false);
						editor.commit();
						for (int i1 = 0; i1 < size; i1++) {
							adUrls[i1] = arrayList.get(i1);
							// Each URL is cached under the key "5" plus its index, for example
							// "50", "51", with the count under "size".
							String savedUrl = myShared.getString("5" + i1, "");
							if (myShared.getString("5" + i1, "").equals("")) {
								editor.putBoolean("ischange", true);
								editor.putInt("size", size);
								editor.putString("5" + i1, adUrls[i1]);
								editor.commit();
							}
							if (!adUrls[i1]
									.equals(myShared.getString("5" + i1, ""))
									|| savedSize != size) {
								editor.putBoolean("ischange", true);
								editor.putInt("size", size);
								editor.putString("5" + i1, adUrls[i1]);
								editor.commit();
							}
							if (!adUrls[i1]
									.equals(myShared.getString("5" + i1, ""))
									&& !savedUrl.equals("")) {
								editor.clear();
								editor.commit();
							}
							url[i1] = adUrls[i1];
						}
						editor.putString("uri", uri);
						editor.commit();
						boolean b = myShared.getBoolean("ischange", false);
						// The pager is rebuilt on the main thread only when something changed and
						// at least one URL arrived.
						if (b && url.length>0) {
							Message msg = handler.obtainMessage(2);
							handler.sendMessage(msg);
						}else {
							handler.removeCallbacks(td2);
						}

					}

				}

			}
		};

		td2 = new Thread(mrunnable2);
		td2.start();

	}

	// 获取广告图片url
	private void getimageurl() {
		// Opens the preference file and editor that querypic later writes to.
		myShared = getSharedPreferences("test5", MODE_PRIVATE);
		editor = myShared.edit();
		uri = myShared.getString("uri", "");
		int savedSize = myShared.getInt("size", 0);
		url = new String[savedSize];
		isshow = false;
		for (int i = 0; i < savedSize; i++) {
			url[i] = myShared.getString("5" + i, "");
			if (!url[i].equals("")) {
				isshow = true;
			}

		}
		// isshow ends up true whenever the saved size is above zero, whatever the loop found.
		isshow = url.length > 0 ? true : false;
		if (isshow) {
			set = new Setguanggao(InCallActivity2.this, vp, vg);
			set.setimage(uri, url);
		}
	}

	public static synchronized InCallActivity2 instance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	/**
	 * 点击显示键盘
	 */
	private void hideOrDisplayNumpad() {
		if (numpad != null) {
			if (numpad.getVisibility() == View.VISIBLE) {
				image.setVisibility(View.VISIBLE);
				hideNumpad();
			} else {
				// Showing the numpad hides the avatar; hideNumpad reverses this when called from
				// here.
				image.setVisibility(View.GONE);
				dialer.setImageResource(R.drawable.dialer_alt_back);

				if (isAnimationDisabled) {
					numpad.setVisibility(View.VISIBLE);
				} else {
					Animation slide = AnimationUtils.loadAnimation(this,
							R.anim.slide_in_bottom_to_top);
					slide.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {
						}

						public void onAnimationRepeat(Animation animation) {
						}

						// With animation, the pad becomes visible only when the slide ends, and
						// the listener is then detached.
						public void onAnimationEnd(Animation animation) {
							numpad.setVisibility(View.VISIBLE);
							animation.setAnimationListener(null);
						}
					});
					numpad.startAnimation(slide);
				}
			}
		}
	}

	/**
	 * 隐藏键盘
	 */
	private void hideNumpad() {
		if (numpad != null && numpad.getVisibility() == View.VISIBLE) {
			dialer.setImageResource(R.drawable.dialer_alt);
			if (isAnimationDisabled) {
				numpad.setVisibility(View.GONE);
			} else {
				Animation slide = AnimationUtils.loadAnimation(this,
						R.anim.slide_out_top_to_bottom);
				slide.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						numpad.setVisibility(View.GONE);
						animation.setAnimationListener(null);
					}
				});
				numpad.startAnimation(slide);
			}
		}
	}

	/**
	 * 向服务器发起呼叫请求，并根据返回结果提示用户
	 */
	private class CallTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			HttpUtils httpUtils = new HttpUtils();
			// Parameters are sent in this order; "sign" is the MD5 of the uid with a fixed suffix,
			// and "echo" is show_num.
			String[] keys = { "uid", "pwd", "called", "echo", "pv", "v", "sign" };
			String[] values = new String[7];
			values[0] = config.uid;
			values[1] = Misc.cryptDataByPwd(config.pwd);
			values[2] = phone;
			values[3] = show_num + "";
			values[4] = "android";
			values[5] = config.v;
			values[6] = MD5.toMD5(config.uid + "AUTH_SALT_PLACEHOLDER");// sign

			String host = "http://call.example:8899/call";

			return httpUtils.getJson(host, keys, values, 1);
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String result) {
			// -14 stays when the result is null, is not JSON, or has no "result" field, and then
			// falls to the default no-network message.
			int errorCode = -14;
			if (result != null) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					errorCode = jsonObject.optInt("result", -14);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			String errorDetail;
			switch (errorCode) {
			case 0:
				errorDetail = "呼叫成功";

				// 根据设置决定是否播放提示音
				boolean playTone = share.getBoolean(
						context.getString(R.string.pref_answer_call), true);
				if (playTone) {
					// play lets stopMusic release the player and reset the audio mode once the
					// tone ends or the call is hung up.
					play = true;
					audio.setMode(AudioManager.MODE_IN_CALL);
					audio.setSpeakerphoneOn(false);
					String url = LinphoneActivity.sound;
					Log2.i("InCallActivity2", url);
					String path = Environment.getExternalStorageDirectory().toString()
							+ "/data/";// 拼接本地地址
					File file = new File(path);
					if (!file.exists()) {
						file.mkdir();
					}
					// "123" means no custom tone. Otherwise, for a value like ".../ring.mp3" the
					// file ring.mp3 is looked up under the external storage "/data/" folder and
					// played if it prepares. In every other case the built-in raw voice tone is
					// used.
					if (!url.equals("123")) {// 判断有没有链接，如果有链接就尝试播放本地歌曲 如无，则播放本地铃声
						if (url.indexOf("/") > -1) {
							String substring = url.substring(url.lastIndexOf("/") + 1);
							substring = path + substring;
							File file2 = new File(substring);
							if (file2.exists()) {

								player = new MediaPlayer();
								boolean prepared = false;
								try {
									player.setDataSource(substring);
									player.prepare();
									prepared = true;
									Log.w("能创建吗", "创建");
								} catch (IllegalArgumentException e) {
									Log.w("有错误", "有错误");
									e.printStackTrace();
								} catch (SecurityException e) {
									Log.w("有错误", "有错误");
									e.printStackTrace();
								} catch (IllegalStateException e) {
									Log.w("有错误", "有错误");
									e.printStackTrace();
								} catch (IOException e) {
									Log.w("有错误", "有错误");
									e.printStackTrace();
								}
								// A local file that fails to prepare is released and replaced by
								// the built-in tone.
								if (!prepared) {// 本地歌曲放不了，播放本地铃声
									player.release();
									player = MediaPlayer.create(InCallActivity2.this, R.raw.voice);
								}

							} else {
								player = MediaPlayer.create(
										InCallActivity2.this, R.raw.voice);
							}
						} else {
							player = MediaPlayer.create(InCallActivity2.this,
									R.raw.voice);
						}

					} else {
						player = MediaPlayer.create(InCallActivity2.this,
								R.raw.voice);
					}
					player.setLooping(false);
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					// When the tone finishes, stopMusic releases the player and returns the audio
					// mode to normal.
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							stopMusic();
						}
					});
					player.start();
				} else {
					// With the tone disabled the screen closes right after a successful call
					// request.
					play = false;
					InCallActivity2.this.finish();
				}
				break;
			case -1:
				errorDetail = "账户余额查找失败，请重新登录!";
				break;
			case -2:
				errorDetail = "密码错误，请重新登录!";
				break;
			case -3:
				errorDetail = "呼叫的号码错误!";
				break;
			case -4:
				errorDetail = "绑定手机号码查找失败，请重新注册!";
				break;
			case -5:
				errorDetail = phone + "已被冻结,请半小时后再试!";
				break;
			case -6:
				errorDetail = "Sign错误!";
				break;
			case -8:
				errorDetail = "您的账户已过有效期，须充值激活!";
				break;
			case -9:
				errorDetail = "您余额不足，请充值!";
				break;
			case -10:
				errorDetail = "账户已被冻结，请联系客服人员!";
				break;
			case -11:
			case -12:
			case -13:
				errorDetail = "后台程序错误!";
				break;
			default:
				errorDetail = "无网络连接,请检查你的网络!";
				break;
			}
			Log2.i(TAG, errorDetail);

			// The message is shown for every outcome, including success.
			Toast.makeText(InCallActivity2.this, errorDetail, Toast.LENGTH_LONG)
					.show();

			// Any error code closes the screen. For example, {"result":-9} shows the low-balance
			// message and finishes.
			if (errorCode != 0) {
				InCallActivity2.this.finish();
			}

		}

	}

}
