/*
 * Drives the launcher splash and the game screen, and checks what the engine is told. At creation
 * the engine receives paths and the app name, then a frame size, then pause and resume from both
 * the lifecycle and screen on or off broadcasts. Start and Update come from the GL renderer
 * callbacks, and touches come from the stage view. The renderer callbacks are called directly on
 * the test thread with null arguments. Every check reads the engine's logged lines through
 * engine's helpers, which fail after 5 s of polling.
 */
package org.valmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belsanex.cn.ganga.helper.MySplashActivity;
import com.mimeren.guandu.startup;

import android.view.MotionEvent;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	@Test
	public void launcherShowsSplashThenStartsTheGame() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.mimeren.guandu");
		MySplashActivity splash = (MySplashActivity) Robolectric.buildActivity(MySplashActivity.class, launch).setup().get();
		// Nothing is started at once: the splash only moves on once 2 s of main-looper time have
		// passed.
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(startup.class.getName(), next.getComponent().getClassName());
		// After starting the game screen, the splash finishes itself.
		assertTrue(splash.isFinishing());
	}

	@Test
	public void gameScreenTellsTheEngineItsPathsSizeAndLifecycle() {
		ActivityController<startup> game = Robolectric.buildActivity(startup.class).setup();
		startup activity = game.get();
		// Index 0 holds only if SetPathInfo is the engine's very first line, sent with the APK
		// path and the absolute files directory.
		assertEquals("SetPathInfo(" + activity.getPackageCodePath() + ", " + activity.getFilesDir().getAbsolutePath() + ")", engine.lines().get(0));
		assertEquals("SetAppName(官渡)", engine.lines().get(1));
		engine.await("Resume()");
		// The size depends on the emulated display, so only the prefix is checked.
		assertTrue(engine.lines().toString(), engine.lines().stream().anyMatch(l -> l.startsWith("SetFrameSize(")));
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		engine.await("Pause()");
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// The count is 2 because setup already produced the first Resume.
		engine.awaitCount("Resume()", 2);
		game.pause().stop();
		engine.awaitCount("Pause()", 2);
		// stopped, the screen turning on does not resume the engine
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		game.restart();
		engine.awaitCount("Resume()", 3);
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly 3 proves that the SCREEN_ON sent while stopped added nothing once the looper had
		// run.
		assertEquals(engine.lines().toString(), 3, Collections.frequency(engine.lines(), "Resume()"));
	}

	@Test
	public void recreatingTheGameKeepsOneScreenReceiver() {
		ActivityController<startup> game = Robolectric.buildActivity(startup.class).setup();
		// Each recreate destroys the old activity and creates a new one. If the old one kept its
		// screen receiver, the count below would be 3 instead of 1.
		game.recreate();
		game.recreate();
		int screen = 0;
		for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (receiver.getIntentFilter().hasAction(Intent.ACTION_SCREEN_OFF))
				screen++;
		assertEquals(1, screen);
	}

	@Test
	public void frameLoopStartsTheEngineThenUpdatesIt() {
		startup game = Robolectric.buildActivity(startup.class).setup().get();
		// The surface callback is what sends Start to the engine.
		game.onSurfaceCreated(null, null);
		assertTrue(engine.lines().contains("Start()"));
		game.onDrawFrame(null);
		game.onDrawFrame(null);
		List<String> lines = engine.lines();
		// the second frame comes at least 33 ms after the first, then idles
		String update = lines.get(lines.size() - 2);
		assertTrue(lines.toString(), update.matches("Update\\(\\d+\\)"));
		// Removing every non-digit leaves the elapsed time, so Update(34) gives 34.
		assertTrue(update, Integer.parseInt(update.replaceAll("\\D", "")) >= 33);
		assertEquals("Idle()", lines.get(lines.size() - 1));
	}

	@Test
	public void touchesReachTheEngineAndSmallMovesAreDropped() {
		startup game = Robolectric.buildActivity(startup.class).setup().get();
		stage view = (stage) ((ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		// 0.04 inch in pixels; at an xdpi of 160 that is 6.4 px. A move of exactly this size is
		// dropped, and the later move to 150, 260 is reported.
		float small = game.getResources().getDisplayMetrics().xdpi * 0.04f;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + small, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 150, 260, 0));
		// The second finger shows up as index 1, and the first finger's unchanged position is not
		// re-sent.
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN));
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 150, 260, 0));
		// Waits for the last lift, since touches reach the engine after dispatch returns.
		engine.await("TouchUp", "0, 150.0, 260.0)");
		assertEquals(Arrays.asList("TouchDown(0, 100.0, 200.0)", "TouchMove(0, 150.0, 260.0)", "TouchDown(1, 40.0, 50.0)",
				"TouchUp(1, 40.0, 50.0)", "TouchUp(0, 150.0, 260.0)"), engine.touches());
	}

	/** The second finger (id 1, at 40, 50) going down or up while the first stays at 150, 260. */
	private static MotionEvent twoFingers(int action) {
		MotionEvent.PointerCoords first = new MotionEvent.PointerCoords(), second = new MotionEvent.PointerCoords();
		first.x = 150;
		first.y = 260;
		second.x = 40;
		second.y = 50;
		// With ACTION_POINTER_INDEX_SHIFT at 8, ACTION_POINTER_DOWN (5) becomes 0x105, which puts
		// pointer index 1 into the action. This overload takes meta state 0, x and y precision 1,
		// then device 0, edge flags 0, source 0 and flags 0.
		return MotionEvent.obtain(0, 25, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, new int[] { 0, 1 },
				new MotionEvent.PointerCoords[] { first, second }, 0, 1, 1, 0, 0, 0, 0);
	}
}
