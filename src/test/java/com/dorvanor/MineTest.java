/*
 * Robolectric tests for the mine tab of LinphoneActivity. Each test calls mine(), which registers
 * a user, builds the activity and opens the tab; the test then waits for network-driven results
 * and asserts on views, started intents and toasts. The hotline and prompt sound live in static
 * LinphoneActivity fields, so mine() resets them before each build. The helpers click(), until()
 * and url() keep every check in step with work posted to the main looper. Server flags (adErr,
 * mobDown) are set inside try/finally so later tests see their normal values.
 */
package com.dorvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvanor.tang.set.source.SettingNumQuery;

import java.io.File;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The mine tab: start data, banner, more icons, buttons. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
	/**
	 * Runs after every test, including failed ones.
	 */
	@After
	public void quiet() throws Exception {
		Jobs.quiet();
	}

	/**
	 * The activity built by the last mine() call; c keeps its controller so a test can drive
	 * pause, stop and destroy itself.
	 */
	LinphoneActivity a;
	ActivityController<LinphoneActivity> c;

	/**
	 * Passes Jobs.until a label of the form "what = want" and a check of want.equals(got.call());
	 * e.g. until("pages", 3, …) is labelled "pages = 3". Since equals is used on boxed values,
	 * want and the callable's result must have the same boxed type, an Integer 3 never equals a
	 * Long 3.
	 */
	static void until(String what, final Object want, final Callable<Object> got) throws Exception {
		Jobs.until(what + " = " + want, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return want.equals(got.call());
			}
		});
	}

	/** A registered user's main screen, mine tab open. */
	void mine(String phone) {
		// Both fields are static and outlive each test, so they are reset here; the start-up tests
		// then see them change from these values.
		LinphoneActivity.kefu = "";
		LinphoneActivity.sound = "123";
		Jobs.registered(phone, "123456");
		// setup() takes the activity through create, start and resume; the controller is kept in c
		// for the lifecycle test.
		a = (c = Robolectric.buildActivity(LinphoneActivity.class).setup()).get();
		click(R.id.settings);
	}

	void click(int id) {
		a.findViewById(id).performClick();
		// Idling the main looper runs the handlers and fragment transactions the click posted, so
		// the caller can assert at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	Fragment shown() {
		return a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	String url() {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Returns "<short class name> <url extra>" for the next started activity, or null if none
		// was started. Each call takes one intent off the queue, so consecutive calls check
		// consecutive starts.
		return i == null ? null : i.getComponent().getShortClassName() + " " + i.getStringExtra("url");
	}

	static int resOf(android.graphics.drawable.Drawable d) {
		// 0 for a null drawable, otherwise the resource id it was inflated from, so backgrounds
		// can be compared with R.drawable ids.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	ViewPager banner() throws Exception {
		final ViewPager vp = (ViewPager) a.findViewById(R.id.viewpager);
		// Reports 0 while the adapter is still null so the check never throws before the ads
		// arrive; waits for exactly 3 pages.
		until("pages", 3, new Callable<Object>() {
			public Object call() {
				return vp.getAdapter() == null ? 0 : vp.getAdapter().getCount();
			}
		});
		return vp;
	}

	@Test
	public void startFetchesHotlineAndPromptSound() throws Exception {
		// Deleting the file first means the length check below can only pass after a fresh
		// download.
		final File wav = new File(Environment.getExternalStorageDirectory(), "data/prompt.wav");
		wav.delete();
		mine("13910000001");
		until("hotline", "4008001234", new Callable<Object>() {
			public Object call() {
				return LinphoneActivity.kefu;
			}
		});
		until("prompt sound downloaded", true, new Callable<Object>() {
			public Object call() {
				// More than 1000 bytes counts as a downloaded sound rather than an empty or
				// partial file.
				return wav.length() > 1000;
			}
		});
		// The "123" set in mine() has been replaced with the sound's address.
		assertEquals("http://ads.example/sound/prompt.wav", LinphoneActivity.sound);
	}

	@Test
	public void bannerShowsTheAdsWithDotsAndAdvances() throws Exception {
		mine("13910000002");
		ViewPager vp = banner();
		ViewGroup dots = (ViewGroup) a.findViewById(R.id.viewGroup);
		assertEquals(3, dots.getChildCount());
		assertEquals(R.drawable.page_indicator_focused, resOf(dots.getChildAt(0).getBackground()));
		// Banner pages are looked up by a tag equal to their position.
		final ImageView image = (ImageView) vp.findViewWithTag(0).findViewById(R.id.imageview);
		// A width of 320 shows that the downloaded ad image, not a placeholder, is in the page.
		until("ad image", 320, new Callable<Object>() {
			public Object call() {
				return image.getDrawable() == null ? 0 : image.getDrawable().getIntrinsicWidth();
			}
		});
		// 4.5 seconds of posted work moves the pager from page 0 to page 1, and the focused dot
		// moves with it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
		assertEquals(1, vp.getCurrentItem());
		assertEquals(R.drawable.page_indicator_unfocused, resOf(dots.getChildAt(0).getBackground()));
		assertEquals(R.drawable.page_indicator_focused, resOf(dots.getChildAt(1).getBackground()));
		// The ads are also written to the "test" preferences; the offline test rebuilds the banner
		// from them.
		SharedPreferences p = a.getSharedPreferences("test", 0);
		assertEquals(3, p.getInt("size2", 0));
		assertEquals("http://ads.example/img/ad_mine_3.png", p.getString("22", ""));
	}

	@Test
	public void bannerTapOpensItsLink() throws Exception {
		mine("13910000003");
		ViewPager vp = banner();
		vp.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Page 1 expects null: tapping it must start no activity.
		String[] want = { ".WebViewofguanggao http://vendor-site.example/", null,
				".WebViewofguanggao http:www.vendor-site.example/" };
		for (int i = 0; i < 3; i++) {
			// url() is read right after the click with no idle, so the page's click handler has to
			// start the activity synchronously.
			vp.findViewWithTag(i).performClick();
			assertEquals("page " + i, want[i], url());
		}
	}

	@Test
	public void bannerComesBackFromPreferencesWhenOffline() throws Exception {
		mine("13910000004");
		banner();
		// Leaving the tab and dropping the network means the banner rebuilt on return cannot come
		// from the server.
		click(R.id.dialer);
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		click(R.id.settings);
		assertEquals("网络连接失败,请检查你的网络设置!", ShadowToast.getTextOfLatestToast());
		// Even offline the banner still gets its 3 pages, and the first page keeps its link.
		banner().findViewWithTag(0).performClick();
		assertEquals(".WebViewofguanggao http://vendor-site.example/", url());
	}

	@Test
	public void bannerStopsOnceTheTabIsLeftAndTheAdsMayArriveAfterTheAppIsLeft() throws Exception {
		mine("13910000008");
		ViewPager vp = banner();
		click(R.id.dialer);
		// Twice the time that moved the pager in the banner test leaves it on page 0, so
		// auto-advance stops once the tab is left.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9500));
		assertEquals(0, vp.getCurrentItem());
		// the mine tab again, no ads kept, the app left at once: the ad answer comes to a destroyed screen
		a.getSharedPreferences("test", 0).edit().clear().commit();
		click(R.id.settings);
		ViewPager gone = (ViewPager) a.findViewById(R.id.viewpager);
		// Destroying the activity before the answer arrives; the adapter staying null shows the
		// answer is not applied to the destroyed screen.
		c.pause().stop().destroy();
		Jobs.quiet();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(gone.getAdapter());
	}

	@Test
	public void adAndIconErrorsAreToasted() throws Exception {
		// The flag is restored in finally so that a failing assertion cannot leave it set for
		// later tests.
		Jobs.server().adErr = 2;
		try {
			mine("13910000009");
			// Both error toasts must have been shown, in either order.
			Jobs.until("toasts", () -> ShadowToast.showedToast("没有图片") && ShadowToast.showedToast("获取图标失败"));
		} finally {
			Jobs.server().adErr = 0;
		}
	}

	@Test
	public void moreIconsFourToARow() throws Exception {
		mine("13910000005");
		final ViewGroup rows = (ViewGroup) a.findViewById(R.id.new_list);
		// Five icons laid out four to a row give two rows, with 4 and 1 cells.
		until("icon rows", 2, new Callable<Object>() {
			public Object call() {
				return rows.getChildCount();
			}
		});
		ViewGroup row0 = (ViewGroup) rows.getChildAt(0), row1 = (ViewGroup) rows.getChildAt(1);
		assertEquals(4, row0.getChildCount());
		assertEquals(1, row1.getChildCount());
		// Each cell wraps a group whose child 0 is the icon ImageView and child 1 the label.
		final ViewGroup site = (ViewGroup) ((ViewGroup) row0.getChildAt(1)).getChildAt(0);
		final ViewGroup broken = (ViewGroup) ((ViewGroup) row1.getChildAt(0)).getChildAt(0);
		assertEquals("官方网站", ((TextView) site.getChildAt(1)).getText().toString());
		assertEquals("充值活动", ((TextView) broken.getChildAt(1)).getText().toString());
		until("downloaded icon", 64, new Callable<Object>() {
			public Object call() {
				ImageView iv = (ImageView) site.getChildAt(0);
				return iv.getDrawable() == null ? 0 : iv.getDrawable().getIntrinsicWidth();
			}
		});
		// An icon whose download fails falls back to the creat_bt drawable.
		until("failed icon", R.drawable.creat_bt, new Callable<Object>() {
			public Object call() {
				return resOf(((ImageView) broken.getChildAt(0)).getDrawable());
			}
		});
		row0.getChildAt(1).performClick();
		assertEquals(".WebViewofguanggao http://vendor-site.example/", url());
		// The first icon opens the dialer with the hotline filled in, so the hotline must be known
		// before it is clicked.
		until("hotline", "4008001234", new Callable<Object>() {
			public Object call() {
				return LinphoneActivity.kefu;
			}
		});
		row0.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown() instanceof DialerFragment);
		assertEquals("4008001234", ((TextView) a.findViewById(R.id.dialer_adress)).getText().toString());
	}

	@Test
	public void mineButtons() throws Exception {
		mine("13910000006");
		click(R.id.mine_qiaodao);
		until("check-in toast", "签到成功,已获得一元话费！", new Callable<Object>() {
			public Object call() {
				return ShadowToast.getTextOfLatestToast();
			}
		});
		// compareTo ignores scale, so a balance of 1 or 1.00 both pass.
		assertEquals(0, BigDecimal.ONE.compareTo(Jobs.server().account("13910000006").balance));
		click(R.id.mine_share);
		// Share starts a chooser wrapping the SEND intent, which carries the subject and the
		// download link.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("示例电话", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://biz.app.example/download/app/"));
		click(R.id.mine_tieba);
		assertEquals(".WebViewofguanggao http://vzan.cc/f/s-47284", url());
		click(R.id.mine_xueba);
		assertEquals(".WebViewofguanggao http://vzan.cc/f/s-52467", url());
		click(R.id.chaxun_bt);
		final Fragment query = a.getSupportFragmentManager().findFragmentByTag("numquery");
		assertTrue(query instanceof SettingNumQuery);
		// The query screen shows the 1.00 credited by the check-in above.
		until("balance", "可用余额：1.00元", new Callable<Object>() {
			public Object call() {
				return ((TextView) query.getView().findViewById(R.id.querybalance_tv_balance)).getText().toString();
			}
		});
		click(R.id.chonzhi_bt);
		assertTrue(shown() instanceof ChargechoseFragment);
		// Returning to the mine tab first, because the recharge screen replaced it.
		click(R.id.settings);
		click(R.id.set);
		assertTrue(shown() instanceof Setting_layoutFragment);
	}

	@Test
	public void balanceWithNoReplySaysTheNetworkFailed() throws Exception {
		mine("13910000007");
		// With mobDown set, the balance request gets no reply and the network-failure toast is
		// expected.
		Jobs.server().mobDown = true;
		try {
			click(R.id.chaxun_bt);
			until("balance toast", "网络连接失败,请稍候再试!", new Callable<Object>() {
				public Object call() {
					return ShadowToast.getTextOfLatestToast();
				}
			});
		} finally {
			Jobs.server().mobDown = false;
		}
	}

	@Test
	public void hotlineDialsOrSaysThereIsNone() throws Exception {
		mine("13910000007");
		until("hotline", "4008001234", new Callable<Object>() {
			public Object call() {
				return LinphoneActivity.kefu;
			}
		});
		// With a hotline known, the button toasts the number and starts ACTION_DIAL with a tel:
		// URI.
		click(R.id.xiugai_bt);
		assertEquals("示例客服热线是 :4008001234", ShadowToast.getTextOfLatestToast());
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4008001234", dial.getDataString());
		// With an empty hotline, the button only toasts and starts no activity.
		LinphoneActivity.kefu = "";
		click(R.id.xiugai_bt);
		assertEquals("暂无客服热线", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
