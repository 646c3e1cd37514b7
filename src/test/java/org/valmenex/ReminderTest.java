/*
 * Checks daily reminders. toolkit.notify stores a text, hour and minute in the notify table of
 * notifys.db, and toolkit.yieldnotify holds reminders back. The pusher service, started with the
 * game or at boot, posts each reminder due in the current minute. Each post is a notification
 * titled 官渡 that opens startup. Tests that depend on a poll pick their target minute with poll(n)
 * and then wait in real time, so they take tens of seconds each.
 */
package org.valmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mimeren.guandu.startup;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Daily reminders (job 8). pusher polls every 15 s until destroyed, which no test does, so the
 * test that posts runs before the ones that must see nothing posted.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReminderTest {

	/** The local time of pusher's nth poll, kept clear of a minute's edges. */
	private static Calendar poll(int n) throws InterruptedException {
		Calendar poll = Calendar.getInstance();
		// The nth poll is expected 15 s times n from now, plus 500 ms. For example, n 1 at
		// 12:00:50 gives 12:01:05.5, second 5, which is accepted.
		poll.setTimeInMillis(System.currentTimeMillis() + 15000 * n + 500);
		// Seconds 56 to 2 are rejected because small drift could push the poll into another
		// minute. After 8 s they become 4 to 10, so there is at most one retry.
		if (poll.get(Calendar.SECOND) < 3 || poll.get(Calendar.SECOND) > 55) {
			Thread.sleep(8000);
			return poll(n);
		}
		return poll;
	}

	private static NotificationManager notifications() {
		// The shadow of this manager records every notification posted, which the tests count and
		// read.
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Application.NOTIFICATION_SERVICE);
	}

	/** Waits for pusher's first poll, and for count notifications at most as long. */
	private static void awaitPoll(int count) throws InterruptedException {
		// 18 s covers a poll due 15 s after the service starts. The wait ends early once count
		// notifications exist, so a test that expects none always waits the full time.
		long end = System.currentTimeMillis() + 18000;
		while (System.currentTimeMillis() < end && shadowOf(notifications()).size() < count) {
			// Idling lets anything the service queued on the main thread run, such as posting.
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
	}

	@Test
	public void a_remindersOfTheMinuteArePostedEachOpeningTheGame() throws Exception {
		Robolectric.buildActivity(startup.class).setup();
		Calendar poll = poll(1);
		int hour = poll.get(Calendar.HOUR_OF_DAY), minute = poll.get(Calendar.MINUTE);
		toolkit.notify("Troops are ready", hour, minute);
		toolkit.notify("Harvest the fields", hour, minute);
		// The % 24 keeps hour 23 valid by wrapping it to 0; this reminder is an hour away and must
		// not post.
		toolkit.notify("Not now", (hour + 1) % 24, minute);
		// Robolectric only records started services, so pusher is created and given a start
		// command here directly.
		Robolectric.buildService(pusher.class).create().startCommand(0, 1);
		awaitPoll(2);
		Set<String> texts = new HashSet<String>();
		for (Notification posted : shadowOf(notifications()).getAllNotifications()) {
			assertEquals("官渡", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			texts.add(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			Intent open = shadowOf(posted.contentIntent).getSavedIntent();
			assertEquals(startup.class.getName(), open.getComponent().getClassName());
		}
		// Exactly the two texts due this minute, each posted once.
		assertEquals(Set.of("Troops are ready", "Harvest the fields"), texts);
		assertEquals(2, shadowOf(notifications()).size());
	}

	@Test
	public void b_aFreshHeartbeatKeepsRemindersBack() throws Exception {
		Robolectric.buildActivity(startup.class).setup();
		Calendar poll = poll(1);
		// The heartbeat is fresh, so the due reminder added next must stay back.
		toolkit.yieldnotify();
		toolkit.notify("Troops are ready", poll.get(Calendar.HOUR_OF_DAY), poll.get(Calendar.MINUTE));
		Robolectric.buildService(pusher.class).create();
		awaitPoll(1);
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void b_remindersAllDeletedStopFiring() throws Exception {
		startup game = Robolectric.buildActivity(startup.class).setup().get();
		Calendar poll = poll(2);
		pusher service = Robolectric.buildService(pusher.class).create().get();
		pusher.notifydata loaded = new pusher.notifydata();
		loaded.hour = poll.get(Calendar.HOUR_OF_DAY);
		loaded.minute = poll.get(Calendar.MINUTE);
		loaded.content = "Troops are ready";
		// The reminder sits in the service's in-memory map as if an earlier load had read it, and
		// also in the table, which is then emptied.
		service.notifys.put("loaded before", loaded);
		toolkit.notify(loaded.content, loaded.hour, loaded.minute);
		SQLiteDatabase db = game.openOrCreateDatabase("notifys.db", 0, null);
		// A null where clause deletes every row.
		db.delete("notify", null, null);
		db.close();
		// the first poll reloads the emptied table, the second would post what was loaded before
		Thread.sleep(15000);
		awaitPoll(1);
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void c_pusherStartsWithTheGameAndAtBoot() {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(startup.class).setup();
		// Opening the game asks for pusher to start; Robolectric only records the intent.
		assertEquals(pusher.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Robolectric delivers this broadcast to the manifest's receivers, and the boot receiver
		// is expected to start pusher again.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertTrue(started != null && pusher.class.getName().equals(started.getComponent().getClassName()));
	}

	@Test
	public void d_eachCallRewritesTheTableAndKeepsHourAndMinuteApart() {
		startup game = Robolectric.buildActivity(startup.class).setup().get();
		toolkit.notify("Raid", 1, 11);
		// Joined without a separator, 1:11 and 11:1 would both give 111, and one row would replace
		// the other; two rows prove they stay apart.
		toolkit.notify("Raid", 11, 1);
		SQLiteDatabase db = game.openOrCreateDatabase("notifys.db", 0, null);
		// Ordered by hour, so the 1:11 row comes first.
		Cursor rows = db.query("notify", new String[] { "hour", "minute" }, "content = ?", new String[] { "Raid" }, null, null, "hour");
		assertEquals(2, rows.getCount());
		rows.moveToFirst();
		assertEquals(1, rows.getInt(0));
		assertEquals(11, rows.getInt(1));
		rows.close();
		db.close();
	}
}
