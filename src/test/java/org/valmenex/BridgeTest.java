/*
 * Exercises the static toolkit calls that the engine makes into the game screen, with a fresh
 * startup activity opened before each test. Each test makes a toolkit call, then either idles the
 * main looper or waits through engine's polling helpers. It then compares what came back: logged
 * engine lines, the calls SFOnlineHelper logged, dialogs found through Robolectric's shadows, or
 * the visibility of the screen's two child views. Results are read only from the log and the
 * shadows, never from the game's own fields.
 */
package org.valmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.VideoView;

import com.belsanex.cn.ganga.helper.SFOnlineHelper;
import com.belsanex.cn.ganga.helper.SFOnlineUser;
import com.mimeren.guandu.startup;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The engine's calls through toolkit, on the game screen (jobs 6, 7, 9 to 15). */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
	/**
	 * Rebuilt by openGame before every test, so each test starts from a created, started and
	 * resumed game screen.
	 */
	private ActivityController<startup> controller;
	private startup game;

	@Before
	public void openGame() {
		// setup() runs create, start, postCreate, resume and visible in turn, so the content view
		// exists before any test looks for it.
		controller = Robolectric.buildActivity(startup.class).setup();
		game = controller.get();
	}

	@After
	public void resetStandIns() {
		// Both flags are static, so a test that set one would otherwise change the login or pay
		// outcome of every later test in the same JVM.
		SFOnlineHelper.loginFails = false;
		SFOnlineHelper.paid = false;
	}

	private View child(int index) {
		// Index 0 is expected to be the VideoView and index 1 the stage; the casts throw
		// ClassCastException if the content root or its first child is not a ViewGroup.
		return ((ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
	}

	/** The engine's lines from the last one equal to first. */
	private static List<String> from(String first) {
		List<String> lines = engine.lines();
		// lastIndexOf gives -1 when first was never logged, and max turns that into 0, so the
		// whole log comes back and the failing assertion prints it. For example, lines [a, b, a,
		// c] with first a give [a, c].
		return lines.subList(Math.max(0, lines.lastIndexOf(first)), lines.size());
	}

	@Test
	public void textInputDialogSendsTheEditedTextOrOnlyTheEvent() {
		toolkit.startInput("hello");
		// Runs anything startInput queued on the main thread, so the dialog exists before it is
		// looked up.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view is the EditText, prefilled with the text passed to startInput.
		EditText input = (EditText) shadowOf(dialog).getView();
		assertEquals("hello", input.getText().toString());
		input.setText("hello world");
		// OK sends the edited text as EventInput and then the EditInput event, and the list below
		// checks that order.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		engine.await("PostEvent(EditInput)");
		assertEquals(Arrays.asList("EventInput(hello world)", "PostEvent(EditInput)"), from("EventInput(hello world)"));

		toolkit.startInput("again");
		ShadowLooper.idleMainLooper();
		// Cancel sends only EditInput: the list below must show no second EventInput after the
		// first one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The count is 2 because the OK case already logged one EditInput.
		engine.awaitCount("PostEvent(EditInput)", 2);
		assertEquals(Arrays.asList("EventInput(hello world)", "PostEvent(EditInput)", "PostEvent(EditInput)"), from("EventInput(hello world)"));
	}

	@Test
	public void movieHidesTheStageUntilItCompletesOrFails() {
		VideoView movie = (VideoView) child(0);
		View stage = child(1);
		toolkit.playMovie("/sdcard/intro.mp4");
		ShadowLooper.idleMainLooper();
		assertEquals("/sdcard/intro.mp4", shadowOf(movie).getVideoPath());
		assertTrue(movie.isPlaying());
		assertEquals(View.VISIBLE, movie.getVisibility());
		assertEquals(View.INVISIBLE, stage.getVisibility());
		// Robolectric plays no video, so the completion listener the game registered is called by
		// hand; the stage is visible again as soon as it returns.
		shadowOf(movie).getOnCompletionListener().onCompletion(null);
		assertEquals(View.VISIBLE, stage.getVisibility());
		engine.await("PostEvent(MovieComplete)");

		toolkit.playMovie("/sdcard/broken.mp4");
		ShadowLooper.idleMainLooper();
		assertEquals(View.INVISIBLE, stage.getVisibility());
		// The error listener is called with what 1 (MediaPlayer.MEDIA_ERROR_UNKNOWN) and extra 0.
		// It restores the stage, hides the movie and still sends MovieComplete, which is why the
		// count below is 2.
		shadowOf(movie).getOnErrorListener().onError(null, 1, 0);
		assertEquals(View.VISIBLE, stage.getVisibility());
		assertEquals(View.INVISIBLE, movie.getVisibility());
		engine.awaitCount("PostEvent(MovieComplete)", 2);
	}

	@Test
	public void signInSendsTheUserThenLoginSuccessOrFailOrLogout() throws Exception {
		toolkit.sdkLogin();
		// SFOnlineHelper posts its answer to the main looper, and await idles that looper until
		// LoginSuccess reaches the engine.
		engine.await("PostEvent(LoginSuccess)");
		SFOnlineUser user = SFOnlineHelper.user;
		// The user reaches the engine as four EventInput lines in a fixed order: product code,
		// guest, channel user id, then the token URL-encoded as UTF-8. For example, a token
		// guest:abc arrives as guest%3Aabc. LoginSuccess follows these lines.
		assertEquals(Arrays.asList("EventInput(" + user.getProductCode() + ")", "EventInput(guest)",
				"EventInput(" + user.getChannelUserId() + ")", "EventInput(" + URLEncoder.encode(user.getToken(), "UTF-8") + ")",
				"PostEvent(LoginSuccess)"), from("EventInput(" + user.getProductCode() + ")"));

		toolkit.sdkLogout();
		engine.await("PostEvent(Logout)");
		// The helper's log holds exactly this test's two calls, with Login as the parameter for
		// sign-in and LoginOut for sign-out.
		assertEquals(Arrays.asList("login(Login)", "logout(LoginOut)"), engine.logged("SFOnlineHelper"));
		// The next login now answers onLoginFailed, which the game forwards as LoginFail.
		SFOnlineHelper.loginFails = true;
		toolkit.sdkLogin();
		engine.await("PostEvent(LoginFail)");
	}

	@Test
	public void chargeAsksForFenAndReportsUnpaidOrPaid() {
		// A price of 6.0 reaches pay as 600 fen, with a count of 1 and the order number unchanged.
		toolkit.charge("item1", "gems", "order1", 6.0);
		// With paid false, the helper answers onFailed, which the game turns into PayFail.
		engine.await("PostEvent(PayFail)");
		assertTrue(engine.logged("SFOnlineHelper").contains("pay(600, gems, 1, order1)"));
		SFOnlineHelper.paid = true;
		toolkit.charge("item1", "gems", "order2", 6.0);
		engine.await("PostEvent(PaySuccess)");
	}

	@Test
	public void backOnTheStageAsksToLeaveAndCancelStays() {
		// The back key goes to the focused view, so the stage has to take focus first;
		// requestFocus returns false if it cannot.
		assertTrue(child(1).requestFocus());
		// A full press, down and then up, is sent in the order a real back key arrives.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The helper's exit reports onNoExiterProvide straight away, and the game then shows the
		// quit question checked next.
		assertTrue(engine.logged("SFOnlineHelper").contains("exit()"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出游戏？", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling lets the dismissal run before isShowing is checked.
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		// the SDK's own exit screen, answered false, leaves the game running too
		new toolkit.exitCallback().onSDKExit(false);
		assertFalse(game.isFinishing());
	}

	@Test
	public void roleDataReachesTheSdkAndBadNumbersDoNotEndTheGame() throws Exception {
		// The ten arguments are role id, name, level, zone id, zone name, then 500, vip 3, clan,
		// t1 and t2; the numeric strings come back as JSON ints.
		toolkit.commit("12", "hero", "30", "2", "zone2", "500", "3", "clan", "t1", "t2");
		// The SDK calls made by commit are only seen after the main looper has run.
		ShadowLooper.idleMainLooper();
		assertTrue(engine.logged("SFOnlineHelper").contains("setRoleData(12, hero, 30, 2, zone2)"));
		// lastData reads only the newest helper line, so the enterServer record must be the last
		// thing sent.
		JSONObject role = lastData("enterServer");
		assertEquals(12, role.getInt("roleId"));
		assertEquals(30, role.getInt("roleLevel"));
		assertEquals(3, role.getInt("vip"));
		assertEquals("t2", role.getString("roleLevelMTime"));

		// Levelling up reuses role id 12 from the last commit, together with the new level 31 and
		// time t3.
		toolkit.analyzeLevelup(31, "t3");
		role = lastData("levelup");
		assertEquals(12, role.getInt("roleId"));
		assertEquals(31, role.getInt("roleLevel"));
		assertEquals("t3", role.getString("roleLevelMTime"));

		toolkit.analyzeCreaterole("13", "new", "1", "2", "zone2", "0", "0", "clan", "t4");
		assertEquals(13, lastData("createrole").getInt("roleId"));
		// An empty string where a number goes must neither throw out of the call nor stop the
		// record; lastData only checks that one was still sent.
		toolkit.analyzeCreaterole("14", "new", "1", "2", "zone2", "0", "", "clan", "t4");
		lastData("createrole");
		toolkit.commit("12", "hero", "30", "2", "zone2", "500", "", "clan", "t1", "t2");
		ShadowLooper.idleMainLooper();
		lastData("enterServer");
	}

	private static JSONObject lastData(String key) throws Exception {
		List<String> lines = engine.logged("SFOnlineHelper");
		// get throws IndexOutOfBoundsException when the helper logged nothing, which fails the
		// test with that exception.
		String last = lines.get(lines.size() - 1);
		assertTrue(last, last.startsWith("setData(" + key + ", "));
		// Keeps the text between the prefix and the closing parenthesis. For example,
		// setData(levelup, {"roleId":12}) gives {"roleId":12}.
		return new JSONObject(last.substring(("setData(" + key + ", ").length(), last.length() - 1));
	}

	@Test
	public void analyticsGetEventsErrorsAndTheLifecycleAfterStart() {
		toolkit.analyzeEvent("stage", "1-1");
		toolkit.analyzeEvent("boss", "dragon");
		// The pairs gathered by analyzeEvent go out as one onEvent under the finished key. The
		// order of the pairs is not relied on, so each one is checked with contains.
		toolkit.analyzeEventFinish("boss");
		List<String> umeng = engine.logged("MobclickAgent");
		String event = umeng.get(umeng.size() - 1);
		assertTrue(event, event.startsWith("onEvent(boss, {") && event.contains("stage=1-1") && event.contains("boss=dragon"));
		toolkit.reportError("boom");
		assertTrue(engine.logged("MobclickAgent").contains("reportError(boom)"));

		// After analyzeStart the agent fetches its online config, and the activity's pause and
		// resume reach the agent.
		toolkit.analyzeStart();
		assertTrue(engine.logged("MobclickAgent").contains("updateOnlineConfig()"));
		// Resumes are counted before pausing because setup may already have logged one, so only
		// the new resume is compared.
		int resumes = java.util.Collections.frequency(engine.logged("MobclickAgent"), "onResume()");
		controller.pause();
		assertTrue(engine.logged("MobclickAgent").contains("onPause()"));
		controller.resume();
		assertEquals(resumes + 1, java.util.Collections.frequency(engine.logged("MobclickAgent"), "onResume()"));
	}

	@Test
	public void deviceIdIsStableAndLinksOpen() {
		String udid = toolkit.udid();
		// udid is 32 lowercase hex digits and the same on every call, while uuid has the same form
		// but is new on each call.
		assertTrue(udid, udid.matches("[0-9a-f]{32}"));
		assertEquals(udid, toolkit.udid());
		assertTrue(toolkit.uuid().matches("[0-9a-f]{32}"));
		assertNotEquals(toolkit.uuid(), toolkit.uuid());

		toolkit.uri("http://example.com/news");
		// uri starts an ACTION_VIEW activity whose data is the parsed link; Robolectric only
		// records the intent.
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://example.com/news"), view.getData());
	}
}
