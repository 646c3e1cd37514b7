/*
 * Serves a version.xml and a 20000-byte game.apk from a temporary folder through updateserver, on
 * the port named by the http.proxyPort property. It then checks what the game does when its GL
 * surface is created. A required version of 2 shows the too-old dialog, then downloads with a
 * progress dialog and ends with the update-failed message. A required version of 1, or no server
 * at all, starts the game with no alert.
 */
package org.valmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.mimeren.guandu.startup;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The update check against the update server's stand-in, reached as the HTTP proxy (job 4). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private startup game;

	@Before
	public void serve() throws Exception {
		// The folder path matches the url that require writes, /game/update/game.apk.
		File update = folder.newFolder("game", "update");
		Files.write(new File(update, "game.apk").toPath(), new byte[20000]);
		// Integer.getInteger gives null when the property is unset.
		server = updateserver.start(folder.getRoot(), Integer.getInteger("http.proxyPort"));
		game = Robolectric.buildActivity(startup.class).setup().get();
	}

	@After
	public void stop() {
		// A test may have stopped the server itself and nulled the field.
		if (server != null)
			server.stop(0);
	}

	private void require(int version) throws Exception {
		// Each call replaces version.xml, so only the last required version is served.
		Files.writeString(folder.getRoot().toPath().resolve("game/update/version.xml"),
				"<update require=\"" + version + "\" url=\"http://update.example/game/update/game.apk\"/>");
	}

	@Test
	public void tooOldDownloadsWithProgressAndRefusesAnApkNotSignedAsThisPackage() throws Exception {
		require(2);
		// Creating the surface sends Start and also begins the version check.
		game.onSurfaceCreated(null, null);
		assertTrue(engine.lines().contains("Start()"));
		ShadowLooper.idleMainLooper();
		AlertDialog tooOld = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前游戏版本太旧，请下载更新最新版本。", shadowOf(tooOld).getMessage());
		// The negative button is the one that starts the download.
		tooOld.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof ProgressDialog).findFirst().get();
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 s, idling the main looper, because the download runs apart from the
		// test thread.
		while (!"更新失败！".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())) {
			assertTrue("no 更新失败！", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// Progress of at least 99 shows the whole file arrived before it was refused, and the
		// progress dialog is closed by then.
		assertTrue(progress.getProgress() >= 99);
		assertTrue(!progress.isShowing());
	}

	@Test
	public void currentVersionOrNoAnswerStartsTheGameAsUsual() throws Exception {
		require(1);
		game.onSurfaceCreated(null, null);
		// The first start gets the current-version answer; the second finds nothing listening.
		server.stop(0);
		server = null;
		game.onSurfaceCreated(null, null);
		ShadowLooper.idleMainLooper();
		// Both starts reach the engine as Start, and neither shows an alert.
		assertEquals(2, java.util.Collections.frequency(engine.lines(), "Start()"));
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertTrue(!(shown instanceof AlertDialog));
	}
}
