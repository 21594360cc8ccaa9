/*
 * Robolectric tests of the in-call screen, InCallActivity2, that the main screen's call button
 * starts. main() builds the main screen through DialTest and waits until its start data replaces
 * the sound marker set before each test. dial() clears and types a number, presses call and builds
 * the in-call activity from the intent the main screen started. Tests then check toasts, the fake
 * backend's recorded call requests, the MediaPlayers created (collected through
 * ShadowMediaPlayer's create listener), the speaker, phone-state handling, the ad pager and the
 * call-log row written when the screen ends.
 */
package com.dorvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvanor.host.BackendServer;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** In-call side: the call-back request and its answers, prompt, controls, ads, the call logged. */
@RunWith(RobolectricTestRunner.class)
public class InCallTest {
	/**
	 * Every MediaPlayer created during a test, in creation order. Tests read the last one as the
	 * prompt player, or clear the list before a dial to see whether one is created at all.
	 */
	final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void listenPlayers() {
		// A marker value: main() treats any other value as the sign that the start data has
		// arrived.
		LinphoneActivity.sound = "123";
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
	}

	@After
	public void quiet() throws Exception {
		Jobs.quiet();
	}

	/**
	 * Where the downloaded prompt is expected on external storage; deleting it makes the app fall
	 * back to its built-in R.raw.voice.
	 */
	static File prompt() {
		return new File(Environment.getExternalStorageDirectory(), "data/prompt.wav");
	}

	/** The main screen once its start data (hotline, prompt sound) has arrived. */
	static LinphoneActivity main() throws Exception {
		LinphoneActivity a = DialTest.main();
		Jobs.until("start data", () -> !"123".equals(LinphoneActivity.sound));
		// The start data's threads finish here, so they do not run on while a test dials.
		Jobs.quiet();
		return a;
	}

	/**
	 * Tests keep the returned account and later change its balance or password to get other
	 * answers from the backend.
	 */
	static BackendServer.Account user(String phone, String balance) {
		BackendServer.Account acc = Jobs.registered(phone, "123456");
		acc.balance = new BigDecimal(balance);
		return acc;
	}

	/** Dials the number on the main screen and opens the screen the call button starts. */
	static ActivityController<InCallActivity2> dial(LinphoneActivity a, String number) {
		// Without the reset, toast() could match an identical toast left by an earlier dial.
		ShadowToast.reset();
		// The long press on Erase clears any number a previous dial left in the field.
		a.findViewById(R.id.Erase).performLongClick();
		DialTest.type(a, number);
		a.findViewById(R.id.Call).performClick();
		// getNextStartedActivity pops the intent, so each dial reads only the activity its own
		// call button started.
		Intent i = shadowOf(a).getNextStartedActivity();
		return Robolectric.buildActivity(InCallActivity2.class, i).setup();
	}

	static void toast(String text) throws Exception {
		Jobs.until(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void callBackSucceedsWithPrompt() throws Exception {
		user("13900000511", "10");
		DialTest.addContact("李四", "13822223333");
		InCallActivity2 c = dial(main(), "13822223333").get();
		toast("呼叫成功");
		assertFalse(c.isFinishing());
		assertEquals("13822223333", ((TextView) c.findViewById(R.id.incall2_num)).getText().toString());
		assertEquals("李四", ((TextView) c.findViewById(R.id.incall2_name)).getText().toString());
		BackendServer.Call call = Jobs.server().calls().get(Jobs.server().calls().size() - 1);
		assertEquals("13822223333", call.called);
		assertTrue(call.echo);
		MediaPlayer p = players.get(players.size() - 1);
		assertTrue(p.isPlaying());
		assertEquals(DataSource.toDataSource(prompt().getPath()), shadowOf(p).getDataSource());
	}

	@Test
	public void callBackAnswers() throws Exception {
		BackendServer.Account acc = user("13900000512", "0");
		LinphoneActivity a = main();
		InCallActivity2 c = dial(a, "013822224444").get();
		assertEquals("13822224444", ((TextView) c.findViewById(R.id.incall2_num)).getText().toString());
		toast("您余额不足，请充值!");
		assertTrue(c.isFinishing());

		acc.balance = BigDecimal.TEN;
		acc.pwd = "654321";
		c = dial(a, "01012345678").get();
		assertEquals("01012345678", ((TextView) c.findViewById(R.id.incall2_num)).getText().toString());
		toast("密码错误，请重新登录!");
		assertTrue(c.isFinishing());
		acc.pwd = "123456";

		// no downloaded prompt: the app's own
		assertTrue(prompt().delete());
		players.clear();
		c = dial(a, "13822224444").get();
		toast("呼叫成功");
		assertEquals(DataSource.toDataSource("android.resource://com.dorvanor/" + R.raw.voice),
				shadowOf(players.get(players.size() - 1)).getDataSource());
		// number hidden, no prompt
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean(a.getString(R.string.pref_show_num_key), false)
				.putBoolean(a.getString(R.string.pref_answer_call), false).commit();
		players.clear();
		dial(a, "13822224444");
		toast("呼叫成功");
		assertTrue(players.isEmpty());
		assertFalse(Jobs.server().calls().get(Jobs.server().calls().size() - 1).echo);

		// The finally puts the backend's mobile service back up even when an assertion inside
		// fails.
		Jobs.server().mobDown = true;
		try {
			c = dial(a, "13822224444").get();
			toast("无网络连接,请检查你的网络!");
			assertTrue(c.isFinishing());
		} finally {
			Jobs.server().mobDown = false;
		}

		// With no network the toast is already there after setup, so it is read directly rather
		// than waited for.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		c = dial(a, "13822224444").get();
		assertEquals("网络连接失败,请检查你的网络!", ShadowToast.getTextOfLatestToast());
		assertTrue(c.isFinishing());
	}

	@Test
	public void zeroOneNumberAndUnreadablePrompt() throws Exception {
		user("13900000516", "10");
		LinphoneActivity a = main();
		// the number called is the one the screen shows, even when the call request's worker runs before the
		// screen has dropped the leading 0 (here it runs at once)
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try {
			InCallActivity2 c = dial(a, "012345678").get();
			assertEquals("12345678", ((TextView) c.findViewById(R.id.incall2_num)).getText().toString());
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		toast("呼叫成功");
		assertEquals("12345678", Jobs.server().calls().get(Jobs.server().calls().size() - 1).called);

		// the downloaded prompt cannot be prepared: the app's own plays
		ShadowMediaPlayer.addException(DataSource.toDataSource(prompt().getPath()), new IOException("unreadable"));
		players.clear();
		InCallActivity2 c = dial(a, "13822228888").get();
		toast("呼叫成功");
		assertFalse(c.isFinishing());
		MediaPlayer p = players.get(players.size() - 1);
		assertTrue(p.isPlaying());
		assertEquals(DataSource.toDataSource("android.resource://com.dorvanor/" + R.raw.voice), shadowOf(p).getDataSource());
	}

	@Test
	public void speakerHangUpAndCallBackEnd() throws Exception {
		user("13900000513", "10");
		LinphoneActivity a = main();
		InCallActivity2 c = dial(a, "13822225555").get();
		toast("呼叫成功");
		AudioManager audio = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
		ImageView speaker = (ImageView) c.findViewById(R.id.yangshengqi);
		speaker.performClick();
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(R.drawable.speaker_off_over, shadowOf(speaker.getBackground()).getCreatedFromResId());
		speaker.performClick();
		assertFalse(audio.isSpeakerphoneOn());
		assertEquals(R.drawable.speaker_off_default, shadowOf(speaker.getBackground()).getCreatedFromResId());

		MediaPlayer p = players.get(players.size() - 1);
		c.findViewById(R.id.incall2_hangUp).performClick();
		assertTrue(c.isFinishing());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());

		c = dial(a, "13822225555").get();
		toast("呼叫成功");
		shadowOf(c.managr).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(c.managr).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// The looper idles so the phone-state callbacks are delivered before isFinishing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(c.isFinishing());
		shadowOf(c.managr).setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.isFinishing());
	}

	@Test
	public void inCallAdsFillThePager() throws Exception {
		user("13900000514", "10");
		LinphoneActivity a = main();
		InCallActivity2 c = dial(a, "13822226666").get();
		final ViewPager vp = (ViewPager) c.findViewById(R.id.viewpager);
		ViewGroup dots = (ViewGroup) c.findViewById(R.id.viewGroup);
		// Waits until the pager has an adapter, a page view and an image drawn into that page.
		Jobs.until("ads", () -> vp.getAdapter() != null && vp.getChildCount() > 0
				&& ((ImageView) vp.getChildAt(0).findViewById(R.id.imageview)).getDrawable() != null);
		assertEquals(2, vp.getAdapter().getCount());
		assertEquals(2, dots.getChildCount());
		assertEquals(0, vp.getCurrentItem());
		// After 2.5 s of looper time the carousel moves to page 1, and the dots swap focused and
		// unfocused drawables.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(1, vp.getCurrentItem());
		assertEquals(R.drawable.page_indicator_focused, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.page_indicator_unfocused, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
		// a closed screen's carousel stops
		c.findViewById(R.id.incall2_hangUp).performClick();
		// After hang-up, another 2.5 s must leave the page where it was.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(1, vp.getCurrentItem());
		Jobs.quiet();

		// the cache holds one ad of an earlier list, the server has two: the pager is refilled with both
		c.getSharedPreferences("test5", Context.MODE_PRIVATE).edit().putInt("size", 1).remove("51").commit();
		c = dial(a, "13822226666").get();
		final ViewPager vp2 = (ViewPager) c.findViewById(R.id.viewpager);
		final ViewGroup dots2 = (ViewGroup) c.findViewById(R.id.viewGroup);
		Jobs.until("ads refreshed", () -> dots2.getChildCount() == 2);
		assertEquals(2, vp2.getAdapter().getCount());
		assertEquals(0, vp2.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(1, vp2.getCurrentItem());
		c.findViewById(R.id.incall2_hangUp).performClick();
	}

	@Test
	public void leavingTheCallLogsIt() throws Exception {
		user("13900000515", "10");
		DialTest.addContact("王五", "01065529988");
		LinphoneActivity a = main();
		long start = System.currentTimeMillis();
		ActivityController<InCallActivity2> c = dial(a, "01065529988");
		toast("呼叫成功");
		c.pause().resume(); // screen off and on during the call
		c.get().findViewById(R.id.incall2_hangUp).performClick();
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		Cursor row = a.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { "number", "duration", "type", "name", "numbertype", "date" }, null, null, null);
		assertEquals(1, row.getCount());
		row.moveToFirst();
		assertTrue(row.getLong(5) >= start);
		assertEquals("01065529988 0 2 王五 2", row.getString(0) + " " + row.getLong(1) + " " + row.getInt(2) + " "
				+ row.getString(3) + " " + row.getInt(4));
		row.close();

		a.findViewById(R.id.tonghuajilu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) a.findViewById(R.id.historyList);
		assertEquals(1, list.getAdapter().getCount());
		// The adapter's view is built directly, since the tab was opened with a single idle and no
		// wait for layout.
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("王五 (1)", ((TextView) first.findViewById(R.id.sipUri)).getText().toString());
		assertEquals("01065529988", ((TextView) first.findViewById(R.id.tv_dialer_number)).getText().toString());
	}
}
