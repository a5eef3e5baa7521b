/*
 * Runs the app's launcher screen once against a local StandInServer and leaves printed texts and
 * two PNG files for a person to inspect. Nothing is asserted, so the test fails only on an
 * exception. The main looper runs for about three seconds before the first picture, so replies
 * from background work can reach the screen. The tap and the second picture come after that.
 */
package com.renrevia.webcarnet.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrevia.webcarnet.util.CarNetTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the host's part only. It starts the stand-in server, asks Android for
 * the launcher activity the manifest names and opens it as the launcher would, then prints the texts
 * the screen shows and writes a PNG of it to target/start-first.png; a first start shows a welcome
 * page, which it taps away as a user would, and target/start.png shows the screen under it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Port 0 lets the server take a free port, and the app is pointed at the port it actually
		// got.
		StandInServer server = StandInServer.start(0);
		CarNetTool.setServer("http://127.0.0.1:" + server.getPort());
		Context context = RuntimeEnvironment.getApplication();
		// The same intent a launcher would send, so the manifest, not this test, picks the first
		// screen.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// 30 rounds of a 100 ms sleep followed by a looper idle give about 3 s of real time for
		// posted work to run on the main thread.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + launcher.getName());
		printTexts(root);
		picture(root, "target/start-first.png");
		// a first start shows the welcome page until it is tapped: tap the middle of the screen
		long now = SystemClock.uptimeMillis();
		// 240, 400 is the middle of the 480 by 800 frame that picture lays the root out in.
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 400, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 240, 400, 0));
		shadowOf(Looper.getMainLooper()).idle();
		picture(root, "target/start.png");
		server.stop();
	}

	private static void picture(View root, String file) throws Exception {
		// Measures and lays out the root at exactly 480 by 800 before each drawing, so both
		// pictures have the same fixed size whatever the window's size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(file);
		FileOutputStream out = new FileOutputStream(png);
		// The quality value 100 does not matter for PNG, which is lossless.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// Views that are not VISIBLE are skipped along with everything under them, so only texts
		// on screen are printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out of the printout.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
