/*
 * The start, as the host (Android, here Robolectric) would do it: launches com.dorvanor.LinphoneLauncherActivity
 * with the stand-ins up (HostApp), follows the activities the app starts, then prints the screen on top with its
 * visible texts and writes target/start.png. Run it with the README's start command; the normal test run skips it.
 */
package com.dorvanor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvanor.LinphoneLauncherActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

	@Test
	public void start() throws Exception {
		List<Activity> started = launch();
		Activity top = null;
		for (Activity a : started) {
			System.out.println("activity " + a.getClass().getName() + (a.isFinishing() ? " (finished)" : ""));
			if (!a.isFinishing()) {
				top = a;
			}
		}
		System.out.println("Top screen: " + top.getClass().getName());
		View decor = top.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collectTexts(decor, texts);
		for (String t : texts) {
			System.out.println("  " + t);
		}
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		File out = new File("target/start.png");
		FileOutputStream fos = new FileOutputStream(out);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}

	/** Starts the launcher as Android does and every app activity it leads to, in order. */
	public static List<Activity> launch() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		List<Activity> started = new ArrayList<Activity>();
		started.add(Robolectric.buildActivity(LinphoneLauncherActivity.class, launch).setup().get());
		Intent next;
		while ((next = nextStarted()) != null) {
			// Activities outside the app are only printed, never started, unlike Android, which
			// would open them.
			if (next.getComponent() == null || !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				System.out.println("started outside the app: " + next);
				continue;
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			started.add(Robolectric.buildActivity(cls, next).setup().get());
		}
		return started;
	}

	/** Lets the app's background work and main-looper messages settle, then takes the next started activity. */
	public static Intent nextStarted() throws InterruptedException {
		// There are 20 idles 50 ms apart, so background work that runs longer than about one
		// second leaves its activity unstarted here.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void collectTexts(View v, List<String> texts) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (text != null && text.length() > 0) {
				texts.add(tv.getClass().getSimpleName() + ": " + text);
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collectTexts(g.getChildAt(i), texts);
			}
		}
	}
}
