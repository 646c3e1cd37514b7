/*
 * Walks the manifest's launcher path like a user would. It builds whatever activity the launch
 * intent names, lets 2 s of main-looper time pass so that screen can start the next one, then
 * opens startup with that intent. Three frames are then driven by hand at a size of 320 by 470.
 * The run prints the class names, any alert dialog's message and every engine line. It asserts
 * nothing and fails only through an exception or engine.await.
 */
package org.valmenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.mimeren.guandu.startup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (mvn -q test -Dtest=play): opens the game under Robolectric from the manifest's launcher,
 * as a user does, then prints what the engine received. The plain test run does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class play {
	@Test
	public void run() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println("splash: " + splash.getClass().getName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// next is null if the first screen started nothing, and the following line then throws
		// NullPointerException.
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("then: " + next.getComponent().getClassName());
		startup game = Robolectric.buildActivity(startup.class, next).setup().get();
		// Robolectric gives no EGL surface: this does the GL thread's part.
		game.onSurfaceCreated(null, null);
		game.onSurfaceChanged(null, 320, 470);
		for (int frame = 0; frame < 3; frame++)
			game.onDrawFrame(null);
		engine.await("Resume()");
		// Runs anything still queued, so a dialog shown on resume is found below.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null)
			System.out.println("dialog: " + shadowOf(dialog).getMessage());
		for (String line : engine.lines())
			System.out.println("engine: " + line);
	}
}
