/*
 * Builds a home screen fragment with three parts: an auto-rotating advertisement pager, a grid of
 * extra shortcut icons, and buttons for recharge, balance query, hotline dialing, sharing, daily
 * check-in and two fixed web pages. Ad and icon data are fetched on background threads, which post
 * messages to the fragment's handler so that all view building happens on the main thread. Ad
 * image addresses are also cached in the "test" SharedPreferences, so the pager can be shown while
 * offline. The carousel runnable is posted on LinphoneActivity's mHandler, removed in onPause and
 * re-posted in onResume. The isrun flag keeps late replies from touching views after onDestroy.
 */
package com.dorvanor.tang.set.source;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.dorvanor.FragmentsAvailable;
import com.dorvanor.LinphoneActivity;
import com.dorvanor.R;
import com.dorvanor.WebViewofguanggao;
import com.dorvanor.utils.AsyncBitmapLoader;
import com.dorvanor.tang.db.MoreIcon;
import com.dorvanor.tang.set.HttpUtils;
import com.dorvanor.tang.set.JsonParser;
import com.dorvanor.tang.set.MD5;
import com.dorvanor.tang.set.Misc;
import com.dorvanor.tang.set.UserConfig;
import com.dorvanor.tang.set.Util;
import com.dorvanor.ui.FixedSpeedScroller;
import com.dorvanor.utils.Log2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.Log;

/**
 * 图片管理
 */
public class ActMonthlyRecharge extends Fragment implements OnClickListener {

	public static final int STATE_RECHARGE = 0;
	public static final int STATE_INSTRO = 1;

	public static final String CHARGETYPE_DIANXIN = "dianxin";
	public static final String CHARGETYPE_LIANTONG = "liantong";
	public static final String CHARGETYPE_YIDONG = "yidong";
	public static final String CHARGETYPE_AIKE = "aike";

	/**
	 * Delay in milliseconds between automatic page flips. It is also the delay before rotation
	 * restarts after a user drag ends.
	 */
	private static final int TIME = 4500;// 设置广告更换的时间
	/**
	 * Static, so it outlives a single fragment instance. onCreateView sets it after starting a
	 * fetch and onDestroy clears it. Together with the cached address count, it decides whether
	 * cached ads are shown before a new fetch answers.
	 */
	private static boolean downpic = false;// 图片是否下载过
	/**
	 * Created with no Looper argument, so it runs on the thread that builds the fragment. Message
	 * 2 rebuilds the ad pager, message 3 builds the icon grid, and message 4 shows msg.obj as a
	 * long toast. Worker threads only send messages here and never touch views directly.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				// isrun is false after onDestroy, so a reply that arrives late does not rebuild a
				// destroyed view. The length check skips building a pager with no pages.
				if (isrun && ActMonthlyRecharge.this.url.length > 0) {// 页面已销毁就不再显示
					setimage(uri);
					handler.removeCallbacks(mytd);
				}
			}
			if (msg.what == 3) {
				if (controltd2) {
					seticon(view);
					// Clearing this flag lets later onCreateView calls reuse the static icon list
					// instead of fetching it again.
					LinphoneActivity.isfirst = false;
					handler.removeCallbacks(mytd2);
				}

			}
			if (msg.what == 4 && isrun) {// 线程里的提示在这里弹出
				Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_LONG)
						.show();
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Inflated only once and returned again by later onCreateView calls, which first detach it
	 * from its old parent.
	 */
	private View view;
	protected static final String TAG = "ActMonthlyRecharge";
	public AsyncBitmapLoader bitmaploader;
	public LayoutInflater inflater1;
	private ViewPager vp;
	private ViewGroup vg;
	private ImageView[] tips;
	private ViewPageAdapter vpadapter;
	private ArrayList<View> list = new ArrayList<View>();
	/**
	 * Keys used in this file: "size2" holds the ad count, "2" followed by an index holds that ad's
	 * image address, and "uri2" holds the comma-separated click targets. The keys "ischange" and
	 * "size" are also written or read.
	 */
	public SharedPreferences myShared;
	public SharedPreferences.Editor editor;
	/**
	 * Image addresses, one per pager page. It is replaced by the querypic worker thread before
	 * that thread sends message 2.
	 */
	public String[] url;
	public String[] adUrls;
	/**
	 * Comma-separated click targets. The entry at a page's index is opened when that page is
	 * tapped.
	 */
	private String uri;
	private RelativeLayout chongzhi;
	private RelativeLayout chaxun;
	private RelativeLayout xiugai;
	private RelativeLayout setting;
	private RelativeLayout mine_share;
	private RelativeLayout mine_qiaodao;
	private RelativeLayout mine_xueba;
	private RelativeLayout mine_tieba;
	/**
	 * Posted on LinphoneActivity's mHandler, not on this fragment's handler. It stays null until
	 * setimage has built the pager once, and onResume and onPause check for null.
	 */
	private Runnable viewpagerRunnable;
	private Runnable myrunnable;
	private Runnable myrunnable2;
	public ArrayList<String> urlarray;
	public int size;
	public static Boolean isfirst;// 是否第一次启动
	public View view1 = null;
	private Thread mytd;
	private boolean controltd2 = true;
	/**
	 * Stays true until setimage runs. onCreateView starts a network fetch only while it is true,
	 * and onDestroy sets it back to true.
	 */
	private boolean isgetpic = true;
	private boolean isshow = false;
	/**
	 * Set to true on the first onCreateView and to false in onDestroy. Both worker runnables and
	 * the handler check it before doing work.
	 */
	private boolean isrun;
	private RelativeLayout view_list;
	private Thread mytd2;

	@Override
	public void onDestroy() {
		// Resets the flags so that a later instance starts a new fetch instead of showing cached
		// ads first.
		isrun = false;
		if (mytd2 != null) {
			handler.removeCallbacks(mytd2);
		}

		controltd2 = false;
		isgetpic = true;
		downpic = false;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops pending handler work and the carousel while the fragment is not visible.
		if (mytd != null) {
			handler.removeCallbacks(mytd);
		}
		if (mytd2 != null) {
			handler.removeCallbacks(mytd2);
		}
		if (viewpagerRunnable != null) {// 广告轮播停下，onResume 再开
			LinphoneActivity.instance().mHandler.removeCallbacks(viewpagerRunnable);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onAttach(Activity activity) {
		if (!NetWorkUtils.isNetWorkAvailable(getActivity())) {
			Toast.makeText(getActivity(), "网络连接失败,请检查你的网络设置!", Toast.LENGTH_SHORT)
					.show();
		}

		super.onAttach(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Highlights the HISTORY entry of the activity's menu whenever this screen comes back.
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.HISTORY);
		}
		// Restarts rotation only after a pager exists. This pairs with the removal in onPause.
		if (viewpagerRunnable != null) {
			LinphoneActivity.instance().mHandler.postDelayed(viewpagerRunnable, TIME);
		}
	}

	/**
	 * Converts dp to pixels with half-up rounding. For example, 40 dp at density 2.0 gives 80.5,
	 * which becomes 80.
	 */
	public int changesize(float h) {
		float scale = getActivity().getResources().getDisplayMetrics().density;
		return (int) (h * scale + 0.5f);
	}

	/*
	 * 得到viewpager的高
	 */
	public float getviewpagerheight() {
		// Half of the second value returned by getpx(). For example, 1920 gives 960.0.
		float vh = (float) (0.5 * LinphoneActivity.instance().getpx()[1]);
		return vh;

	}

	/*
	 * 设置控件的高
	 */
	public void setsize(View v, int height) {
		// The cast requires v to sit inside a RelativeLayout. Any other parent's LayoutParams
		// would throw ClassCastException.
		RelativeLayout.LayoutParams laParams = (RelativeLayout.LayoutParams) v
				.getLayoutParams();
		laParams.height = height;
		v.setLayoutParams(laParams);
	}

	@SuppressLint("HandlerLeak")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// All setup runs only the first time. Later calls just return the cached view.
		if (view == null) {
			view = inflater.inflate(
					R.layout.zc_activity_settingcontent_recharge_command,
					container, false);

			// 初始化收集更多的图标
			if (ShowMoreIcon.instance == null) {
				// Reuses the existing ShowMoreIcon instance when there is one, instead of creating
				// a new loader.
				loader = new ShowMoreIcon(getActivity());
			} else {
				loader = ShowMoreIcon.instance;
			}

			initView(view);
			isrun = true;
			// Fetches icons when no earlier instance has stored them or when
			// LinphoneActivity.isfirst is still set. Otherwise it rebuilds the grid from the
			// static list.
			if (sicon == null || LinphoneActivity.isfirst) {
				geticon();
			} else {
				seticon(view);
			}

			myShared = getActivity().getSharedPreferences("test", Context.MODE_PRIVATE);
			editor = myShared.edit();
			inflater1 = inflater;
			uri = myShared.getString("uri2", "");
			// This local shadows the size field. The count comes from the cached "size2" key, and
			// the default 0 gives an empty array.
			int size = myShared.getInt("size2", 0);
			url = new String[size];
			for (int i = 0; i < size; i++) {
				// Keys are "2" followed by the index, for example "20" and "21" for two ads.
				url[i] = myShared.getString("2" + i, "");
				if (!url[i].equals("")) {
					isshow = true;// 如果这个key里面有图片显示，就表示已经有图片过来
				}
			}
			// This replaces the loop's result: cached pages are shown only when some addresses
			// exist and downpic is already set.
			isshow = (url.length > 0 && downpic) ? true : false;
			if (isshow) {
				setimage(uri);
			}

			ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(),
					R.layout.sp_textitem);
			arrayAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// 如果没网
			if (!NetWorkUtils.isNetWorkAvailable(getActivity())) {
				Toast.makeText(getActivity(), "网络连接失败,请检查你的网络设置!",
						Toast.LENGTH_SHORT).show();
				// Offline, the cached addresses are shown. uri defaults to an empty string, not
				// null.
				if (url != null && uri != null) {
					setimage(uri);
				}
			} else if (isgetpic) {
				// 开启线程从网络上获取图片

				querypic();
				// Set right after the worker thread starts, without waiting for its reply.
				downpic = true;
			}

		}
		// A View can have only one parent. The cached view must be detached before the container
		// adds it again, or adding it throws IllegalStateException.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		return view;
	}

	private ShowMoreIcon loader;
	private static List<MoreIcon> sicon;

	private void initView(View view) {
		// Sizes the pager container from getviewpagerheight before any pages exist. The settings
		// button opens its fragment directly, and the other buttons share this fragment's onClick.
		this.view_list = (RelativeLayout) view.findViewById(R.id.view_list);
		setsize(view_list, (int) getviewpagerheight());

		this.setting = (RelativeLayout) view.findViewById(R.id.set);
		this.setting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinphoneActivity.instance().changeCurrentFragment(
						FragmentsAvailable.SETTINGS, null);
			}
		});
		bitmaploader = new AsyncBitmapLoader();
		this.vp = (ViewPager) view.findViewById(R.id.viewpager);
		this.vg = (ViewGroup) view.findViewById(R.id.viewGroup);
		this.mine_share = (RelativeLayout) view.findViewById(R.id.mine_share);
		this.mine_qiaodao = (RelativeLayout) view
				.findViewById(R.id.mine_qiaodao);
		this.mine_tieba = (RelativeLayout) view.findViewById(R.id.mine_tieba);
		this.mine_xueba = (RelativeLayout) view.findViewById(R.id.mine_xueba);

		// 点击充值、查询和客服等按钮
		chongzhi = (RelativeLayout) view.findViewById(R.id.chonzhi_bt);
		chaxun = (RelativeLayout) view.findViewById(R.id.chaxun_bt);
		xiugai = (RelativeLayout) view.findViewById(R.id.xiugai_bt);
		chongzhi.setOnClickListener(this);
		chaxun.setOnClickListener(this);
		xiugai.setOnClickListener(this);
		mine_share.setOnClickListener(this);
		mine_qiaodao.setOnClickListener(this);
		mine_tieba.setOnClickListener(this);
		mine_xueba.setOnClickListener(this);
	}

	public static final int LIANTONG_START = 3;
	public static final int YIDONG_START = 2;
	public static final int DIANXIN_START = 4;

	/* 为ViewPager设置监听器s */
	private void initlistener() {
		// isScrolled is false only between the start of a user drag and the next idle state. A
		// drag removes the pending auto flip, and the first idle state after it posts the flip
		// again with the full delay.
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			boolean isScrolled = true;

			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {
				case ViewPager.SCROLL_STATE_DRAGGING:// 如果手指点击屏幕开始滑动
					isScrolled = false;
					LinphoneActivity.instance().mHandler
							.removeCallbacks(viewpagerRunnable);
					break;

				case ViewPager.SCROLL_STATE_IDLE:// 如果手指离开屏幕
					if (!isScrolled) {
						LinphoneActivity.instance().mHandler.postDelayed(
								viewpagerRunnable, TIME);
						isScrolled = true;
					}
					if (vp.getCurrentItem() == vp.getAdapter().getCount() - 1
							&& !isScrolled) {
						vp.setCurrentItem(0);
					} else if (vp.getCurrentItem() == 0 && !isScrolled) {
						vp.setCurrentItem(vp.getAdapter().getCount() - 1);
					}
					break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int index) {

				// Keeps the dot indicators in step with the current page, whether the page changed
				// by swipe or by the carousel.
				setImageBackground(index);
			}
		});
	}

	/*
	 * 得到图片网络地址并下载显示
	 */
	public void setimage(String uri) {
		// On a rebuild, old pages and dots are cleared and the carousel is removed first. Without
		// this, setImageBackground would act on stale dots and the carousel would run twice.
		if (vp.getAdapter() != null) {
			vp.removeAllViews();
			vg.removeAllViews();
			list.clear();
			LinphoneActivity.instance().mHandler.removeCallbacks(viewpagerRunnable);
		}

		for (int i = 0; i < url.length; i++) {
			view1 = inflater1.inflate(R.layout.viewpagerimage, null);
			// The tag stores the page index, which the click handler uses to pick the matching
			// entry from uri.
			view1.setTag(i);
			ImageView image = (ImageView) view1.findViewById(R.id.imageview);

			// The scale type is set only when a bitmap arrives, so a failed load leaves the page
			// empty.
			bitmaploader.loadBitmap(uri, getActivity(), image, url[i],
					new AsyncBitmapLoader.ImageCallBack() {
						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap) {
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
								imageView.setScaleType(ImageView.ScaleType.FIT_XY);
							}
						}
					});
			view1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {

						// Splits uri on commas and takes the entry at this page's index. Entries
						// containing "nullValue" open nothing and are only printed or logged.
						// Entries beginning with "www" get "http:" in front before the web view
						// opens them. A page index past the last entry throws, which the catch
						// below turns into a log line.
						if (!uri.split(",")[Integer.parseInt(v.getTag()
								.toString())].contains("nullValue")) {
							String url_str = uri.split(",")[Integer
									.parseInt(v.getTag().toString())];
							if (!url_str.startsWith("http")
									&& url_str.startsWith("www")) {
								url_str = "http:" + url_str;
							}
							if (!url_str.contains("nullValue")) {
								Intent intent = new Intent(getActivity(),
										WebViewofguanggao.class);

								intent.putExtra("url", url_str);
								startActivity(intent);
							} else {
								Log2.i(TAG,
										uri.split(",")[Integer.parseInt(v
												.getTag().toString())]);
							}
						} else {
							System.out
									.println("actmonthlyRecharge"
											+ uri.split(",")[Integer
													.parseInt(v.getTag()
															.toString())]);
						}

					} catch (Exception e1) {
						Log2.e(TAG, "setiamge异常了");
					}

				}
			});
			list.add(view1);
		}

		// One dot per page, 10 by 10 pixels, with only the first dot focused, matching
		// setCurrentItem(0) below.
		tips = new ImageView[url.length];
		for (int i = 0; i < tips.length; i++) {
			ImageView imageView = new ImageView(getActivity());
			imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
			tips[i] = imageView;
			if (i == 0) {
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				tips[i]
						.setBackgroundResource(R.drawable.page_indicator_unfocused);
			}

			vg.addView(imageView);
		}
		vpadapter = new ViewPageAdapter(list);
		vpadapter.notifyDataSetChanged();
		vp.setAdapter(vpadapter);
		/* 为ViewPager设置监听器 */
		initlistener();
		// initRunnable must come after the adapter is set, because its runnable reads the
		// adapter's count.
		vp.setCurrentItem(0);
		initRunnable();
		// Stops onCreateView from starting another fetch for this instance.
		isgetpic = false;
	}

	/*
	 * @PARAM selectItems 当前选中页的index
	 */
	private void setImageBackground(int selectItems) {
		// Needs tips to have been built by setimage, with one entry per page.
		for (int i = 0; i < tips.length; i++) {
			if (i == selectItems) {
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				tips[i]
						.setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
		}
	}

	protected void initRunnable() {
		// Each run swaps ViewPager's private mScroller field, through reflection, for a
		// FixedSpeedScroller with an 800 ms duration, so automatic flips animate slowly. If the
		// reflection fails, the error is logged and the page still advances.
		viewpagerRunnable = new Runnable() {
			public void run() {
				try {
					Field field = ViewPager.class
							.getDeclaredField("mScroller");
					field.setAccessible(true);
					FixedSpeedScroller scroller = new FixedSpeedScroller(
							vp.getContext(), new AccelerateInterpolator());
					field.set(vp, scroller);
					scroller.setmDuration(800);
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
				int nowIndex = vp.getCurrentItem();
				int count = vp.getAdapter().getCount();
				// Wraps around at the end. With 3 pages, index 2 goes back to 0, and other indexes
				// move forward by one.
				if ((nowIndex + 1) >= count) {
					vp.setCurrentItem(0);
				} else {
					vp.setCurrentItem(nowIndex + 1);
				}
				
				// Re-posting itself keeps the rotation going every TIME ms until onPause, a drag
				// or a rebuild removes it.
				LinphoneActivity.instance().mHandler.postDelayed(
						viewpagerRunnable, TIME);
			}
		};
		if (isResumed()) {// 未显示时由 onResume 开始轮播
			LinphoneActivity.instance().mHandler.postDelayed(viewpagerRunnable, TIME);
		}
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		switch (id) {
		// 点击充值跳入充值页面
		case R.id.chonzhi_bt:
			LinphoneActivity.instance().changeCurrentFragment(
					FragmentsAvailable.CHARGE_CHOOSE, null);
			break;

		// 弹出查询余额对话框
		case R.id.chaxun_bt:
			SettingNumQuery numquery = new SettingNumQuery();
			numquery.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			numquery.show(getActivity().getSupportFragmentManager(), "numquery");
			break;
		case R.id.xiugai_bt:
			// ACTION_DIAL only opens the dialer with the hotline number filled in. The user still
			// places the call.
			if (Util.isNull(LinphoneActivity.kefu)) {
				Toast.makeText(getActivity(), "暂无客服热线", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getActivity(),
						"示例客服热线是 :" + LinphoneActivity.kefu, Toast.LENGTH_LONG)
						.show();
				Intent inTent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + LinphoneActivity.kefu));
				startActivity(inTent);
			}
			break;
		case R.id.mine_share:
			this.share();
			break;
		case R.id.mine_qiaodao:
			// Runs the check-in request off the main thread, and its result is shown as a toast.
			new CallTask().execute();
			break;
		case R.id.mine_tieba:
			// Both community buttons open a fixed address in the same in-app web view.
			Intent intent = new Intent(getActivity(), WebViewofguanggao.class);
			intent.putExtra("url", "http://vzan.cc/f/s-47284");
			startActivity(intent);
			break;
		case R.id.mine_xueba:
			Intent intent2 = new Intent(getActivity(), WebViewofguanggao.class);
			intent2.putExtra("url", "http://vzan.cc/f/s-52467");
			startActivity(intent2);
			break;

		default:
			break;
		}
	}

	/**
	 * 签到
	 * 
	 */
	private class CallTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// Sends the user id, the password passed through Misc.cryptDataByPwd, and an MD5 of
			// the user id joined to a fixed suffix. The same three values are sent by querypic and
			// geticon, but under the key "password" there.
			HttpUtils http = new HttpUtils();
			UserConfig config = UserConfig.getInstance();
			String[] keys = { "uid", "pwd", "code" };
			String[] values = { config.uid, Misc.cryptDataByPwd(config.pwd),
					MD5.toMD5(config.uid + "YOUR_API_SALT") };
			return http.getJson("http://biz.app.example/checkin.php", keys,
					values, 1);

		}

		@Override
		protected void onPostExecute(String result) {
			// A null reply shows nothing. A reply without "err_msg" shows the retry message.
			// Otherwise the fixed reward suffix is appended to whatever "err_msg" contains.
			if (result != null) {

				String str = "";
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						str = json.getString("err_msg") + ",已获得一元话费！";
					} catch (JSONException e) {
						e.printStackTrace();
						str = "请求失败，请稍候再试";
					}
				}
				Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** 查询图片的网络地址并与上次的地址对比并判断是否更新 */

	public void querypic() {
		// The request runs on a plain thread because Android does not allow network calls on the
		// main thread. The parsed map carries "err_code", "url" and "content". Codes 1 and 2 post
		// a toast, and only code 0 replaces the ad list. The new addresses are written to
		// preferences under the same "2"-prefixed keys that onCreateView reads. Message 2 is then
		// sent so setimage runs on the main thread.
		myrunnable = new Runnable() {
			@Override
			public void run() {

				if (isrun) {
					HttpUtils http = new HttpUtils();
					UserConfig config = UserConfig.getInstance();
					String[] keys = { "uid", "password", "code" };
					String[] values = { config.uid,
							Misc.cryptDataByPwd(config.pwd),
							MD5.toMD5(config.uid + "YOUR_API_SALT") };
					String re = http.getJson("http://biz.app.example/adapi.php",
							keys, values, 1);
					Map<Object, Object> result = new JsonParser()
							.parserquerypic(re, 1);

					int oldsize = myShared.getInt("size", 0);

					if (result != null) {
						int msg = (Integer) result.get("err_code");
						// uri is replaced for any parsed reply, even one with an error code. So
						// click targets can change without the pages changing.
						uri = (String) result.get("url");
						if (msg == 1) {
							handler.obtainMessage(4, "账号好像有问题").sendToTarget();
						}
						if (msg == 2) {
							handler.obtainMessage(4, "没有图片").sendToTarget();
						}
						if (msg == 0) {
							@SuppressWarnings("unchecked")
							ArrayList<String> content = (ArrayList<String>) result
									.get("content");
							int adCount = content.size();
							url = new String[adCount];
							adUrls = new String[adCount];

							// 标记是否有更新
							editor.putBoolean("ischange", false);
							editor.commit();
							// This stays pending in the editor until a later commit. The commit
							// after the loop writes it at the latest.
							editor.putInt("size2", adCount);

							for (int z = 0; z < adCount; z++) {
								adUrls[z] = content.get(z);
								String str_url = myShared.getString("2" + z, "");
								if (myShared.getString("2" + z, "")
										.equals("")) {
									editor.putString("2" + z, adUrls[z]);
									editor.commit();
								}

								if (!adUrls[z].equals(myShared.getString("2"
										+ z, ""))
										|| oldsize != adCount) {
									editor.putString("2" + z, adUrls[z]);
									editor.commit();
								}
								if (!adUrls[z].equals(myShared.getString("2"
										+ z, ""))
										&& !str_url.equals("")) {
									editor.clear();
									editor.commit();
								}

								url[z] = adUrls[z];

							}
							// Saving the click targets lets an offline start map pages to targets
							// again.
							editor.putString("uri2", uri);
							editor.commit();
							if (url.length > 0) {

								handler.sendMessage(handler.obtainMessage(2));
							}
							handler.removeCallbacks(mytd);
						}
					}
				}
			}

		};
		mytd = new Thread(myrunnable);
		mytd.start();
	}

	/**
	 * 获取更多的图标
	 * 
	 */
	private void geticon() {
		// Fetches the "more" icons into the static sicon list and sends message 3 so seticon runs
		// on the main thread. A nonzero code or an empty data array posts a failure toast instead.
		myrunnable2 = new Runnable() {
			@Override
			public void run() {
				if (isrun) {

					HttpUtils http = new HttpUtils();
					UserConfig config = UserConfig.getInstance();
					String[] keys1 = { "uid", "password", "code" };
					String[] values1 = { config.uid,
							Misc.cryptDataByPwd(config.pwd),
							MD5.toMD5(config.uid + "YOUR_API_SALT") };
					String more = http.getJson(
							"http://biz.app.example/moreapi.php", keys1, values1,
							0);
					try {
						// The list is replaced before parsing. A failed parse leaves it empty, and
						// seticon then returns without drawing.
						sicon = new ArrayList<MoreIcon>();
						JSONObject result = new JSONObject(more);
						int msg = result.getInt("err_code");
						JSONArray data = result.getJSONArray("data");
						if (msg == 0 && data.length() > 0) {
							for (int i = 0; i < data.length(); i++) {
								JSONObject content = data.getJSONObject(i);
								String url = content.getString("url");
								String icon = content.getString("icon");
								String title = content.getString("title");
								MoreIcon some = new MoreIcon();
								some.setIcon(icon);
								some.setTitle(title);
								some.setUrl(url);
								sicon.add(some);
							}
							handler.sendMessage(handler.obtainMessage(3));
						} else {
							handler.obtainMessage(4, "获取图标失败").sendToTarget();
						}
					} catch (Exception e) {// 应答有误，或没有应答（more 为 null）
						e.printStackTrace();
					}

				}

			}
		};
		mytd2 = new Thread(myrunnable2);
		mytd2.start();
	}

	// 显示更多的icon放在下面
	public void seticon(View v) {
		// Lays icons out four per row. Each cell is a quarter of the second getpx() value wide and
		// holds a 40 dp image above a 12 sp title, in a 75 dp high white row with a 10 dp bottom
		// margin. With 6 icons, hangshu is 1: row 0 gets four cells, and row 1 stops when k
		// reaches 6 % 4 = 2.
		if (sicon == null || sicon.size() <= 0) {
			return;
		}
		int pingmuwidth = LinphoneActivity.instance().getpx()[1];
		LinearLayout sv = (LinearLayout) v.findViewById(R.id.new_list);
		// Clears earlier rows so that calling this again does not stack duplicate grids.
		sv.removeAllViews();
		final int size = sicon.size();
		final int hangshu = size / 4; // 取得行数
		for (int j = 0; j <= hangshu; j++) {

			LinearLayout row = new LinearLayout(getActivity());

			float scale = getActivity().getResources().getDisplayMetrics().density;
			int height = (int) (75 * scale + 0.5f);
			int marginbottom = (int) (10 * scale + 0.5f);
			int ivsize = (int) (40 * scale + 0.5f);

			LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT,
					height);
			lp1.gravity = Gravity.BOTTOM;

			row.setOrientation(LinearLayout.HORIZONTAL);
			lp1.bottomMargin = marginbottom;
			row.setBackgroundColor(Color.WHITE);
			for (int k = 0; k < 4; k++) {
				if (j == hangshu && k == size % 4) {
					break;
				}

				if ((j * 4 + k) >= sicon.size()) {
					return;
				}
				MoreIcon content = sicon.get(j * 4 + k);
				if (content == null) {
					return;
				}

				String icon = content.getIcon();

				final String title = content.getTitle();
				final String url = content.getUrl();

				LinearLayout childll = new LinearLayout(getActivity());
				childll.setOrientation(LinearLayout.VERTICAL);
				LayoutParams lp2 = new LayoutParams(pingmuwidth / 4,
						LayoutParams.WRAP_CONTENT);
				lp2.gravity = Gravity.CENTER;

				childll.setBackgroundColor(Color.WHITE);
				LinearLayout ll_icon = new LinearLayout(getActivity());
				LayoutParams lp3 = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);

				ll_icon.setOrientation(LinearLayout.VERTICAL);
				lp3.gravity = Gravity.CENTER_VERTICAL;

				final ImageView iv = new ImageView(getActivity());
				LayoutParams lp4 = new LayoutParams(ivsize, ivsize);
				lp4.gravity = Gravity.CENTER;
				iv.setLayoutParams(lp4);

				loader.downloadImage(icon, true, true, false, new ShowMoreIcon.ImageCallback() {
					@Override
					public void onImageLoaded(Bitmap bitmap, String imageUrl) {
						if (bitmap != null) {
							iv.setImageBitmap(bitmap);
						} else {
							// When the download fails, a built-in drawable is shown instead.
							iv.setImageResource(R.drawable.creat_bt);
						}
					}
				});

				TextView tv = new TextView(getActivity());
				LayoutParams lp5 = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				tv.setGravity(Gravity.CENTER);
				tv.setLayoutParams(lp5);
				tv.setTextSize(12);
				// ColorStateList uses the first matching state set, so the pressed color must come
				// before the enabled one.
				int[][] states = new int[][] {

				new int[] { android.R.attr.state_pressed }, // 按下状态
						new int[] { android.R.attr.state_enabled }, // 默认状况时

				};
				int[] colors = new int[] { 0xFF26EDE1, 0xFF878787 };
				ColorStateList colorList = new ColorStateList(states, colors);
				tv.setTextColor(colorList);
				tv.setText(title);

				ll_icon.addView(iv, lp4);
				ll_icon.addView(tv, lp5);

				childll.addView(ll_icon, lp3);

				childll.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A target made only of digits, including an empty one, opens the dialer
						// with LinphoneActivity.kefu rather than the target itself. Any other
						// target opens in the web view.
						Pattern pattern = Pattern.compile("[0-9]*");
						if (pattern.matcher(url).matches()) {
							Bundle bundle = new Bundle();
							bundle.putString(
									"phone",
									LinphoneActivity.kefu);
							LinphoneActivity
									.instance()
									.changeCurrentFragment(
											FragmentsAvailable.DIALER,
											bundle);
						} else {
						Intent intent = new Intent(getActivity(),
								WebViewofguanggao.class);
						intent.putExtra("url", url);
						startActivity(intent);
						}
					}
				});
				row.addView(childll, lp2);
			}

			sv.addView(row, lp1);
			sv.invalidateChild(row, null);
		}
	}

	/**
	 * 分享
	 * 
	 */
	public void share() {
		// The SDK is initialised before the share builder is used. show() opens the SDK's share
		// picker with the title, text, links and local image set below.
		ShareSDK.initSDK(getActivity());
		OnekeyShare oks = new OnekeyShare();

		// title标题
		oks.setTitle("示例电话");
		// titleUrl是标题的网络链接
		oks.setTitleUrl("http://biz.app.example/download/app/");
		// text是分享文本
		oks.setText("示例电话是一款简单实用的软件，注册即可免费试用通话，邀请你也来试试吧！");
		// imagePath是图片的本地路径
		oks.setImagePath("/mnt/sdcard/data/logo_dorvanor.png");// 确保SDcard下面存在此张图片
		// url是分享的链接
		oks.setUrl("http://biz.app.example/download/app/");
		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl("http://biz.app.example/download/app/");

		// 启动分享GUI
		oks.show(getActivity());
	}
}
